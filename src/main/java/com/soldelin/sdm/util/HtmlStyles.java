package com.soldelin.sdm.util;

/**
 * The article stylesheet, in four parts that Node.buildHtml joins in order inside one style tag.
 * Node itself styles the body text and images.
 */
public class HtmlStyles {

    /**
     * headings and paragraphs
     */
    public static String getFirstCss() {
        return "h1,h2,h3,h4{line-height:140%;margin:12px 0 6px 0;} h1{font-size:1.3em;} h2{font-size:1.2em;} " +
                "h3{font-size:1.1em;} h4{font-size:1em;} p{margin:0 0 10px 0;} ";
    }

    /**
     * links and quotes
     */
    public static String getSecondCss() {
        return "a{color:#1565c0;text-decoration:none;word-wrap:break-word;} " +
                "blockquote{margin:10px 0;padding:4px 12px;border-right:4px solid #bdbdbd;background:#f5f5f5;} ";
    }

    /**
     * tables
     */
    public static String getThirdCss() {
        return "table{border-collapse:collapse;width:100%;max-width:100%;margin:8px 0;} " +
                "td,th{border:1px solid #e0e0e0;padding:4px;text-align:center;} th{background:#eeeeee;} ";
    }

    /**
     * embedded media
     */
    public static String getFourthCss() {
        return "iframe,video,embed,object{max-width:100%;width:100%;height:auto;margin:8px 0;} ";
    }
}
