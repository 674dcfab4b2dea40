/*
 * Models one content item from the remote API. The loader requests an item's JSON by id. Parse
 * fills the fields either from a summary record or, when a body is present, from the full record
 * with cleaned HTML, thumbnail, video and download links. The fragment then reads these fields,
 * calls buildHtml to render the body in a WebView and calls getCreatedAgo to label the item's age.
 * The ready and full flags set at the end of parsing tell callers which of the two forms is
 * loaded.
 */
package com.soldelin.sdm.node;

import android.content.Context;
import android.text.Html;
import android.util.Log;

import com.soldelin.sdm.R;
import com.soldelin.sdm.model.SDMEntity;
import com.soldelin.sdm.util.HtmlStyles;
import com.soldelin.sdm.util.HttpClient;
import com.soldelin.sdm.util.JsonHelper;
import com.soldelin.sdm.util.Response;
import com.soldelin.sdm.util.SDMFunction;

import java.util.ArrayList;
import java.util.Locale;

public class Node extends SDMEntity {

    /**
     * Format for a single item's address, where %d takes the node id; it is filled with Locale.US
     * so the digits stay ASCII.
     */
    public static String rateUrlFormat = "https://www.sports-news.example/api3/node/%d/rates";

    private int uid;
    private long created;
    private String content;
    private String teaser;
    private String type;
    private String title;
    private String url;
    private String mediaLink;
    private ArrayList<Link> downloadLinks;
    private boolean isPremium;

    /**
     * Starts with empty strings and an empty link list, so these getters return non-null values
     * before any parse.
     */
    public Node(int id) {
        super(id);
        downloadLinks = new ArrayList<>();
        content = "";
        title = "";
        teaser = "";
        url = "";
    }

    public Node(Object jsonObject) {
        super(jsonObject);
    }

    @Override
    public SDMFunction<SDMEntity, Response> createLoader(SDMEntity entity) {
        return new SDMFunction<SDMEntity, Response>(entity) {
            @Override
            public Response compute(SDMEntity model) {
                // The address comes from the id of the entity passed in, not from this node. The
                // reply text is parsed as JSON and handed to the Node(Object) constructor, and
                // that node becomes the response's object.
                String url = String.format(Locale.US, rateUrlFormat, model.getId());
                Response response = new HttpClient().request(url, null, null, 5);
                response.setObject(new Node(new JsonHelper().parse(response.getMessage())));
                return response;
            }
        };
    }

    @Override
    public SDMEntity copy() {
        // Copies only the id; every other field is back at the empty defaults of the id
        // constructor.
        return new Node(this.getId());
    }

    @Override
    public void parse(Object jsonObject) {
        // The presence of a body field selects the full parse; a summary record without it gets
        // the basic fields only.
        Object body = JsonHelper.getValue(jsonObject, "body");
        if (body != null) populateFull(jsonObject);
        else populateBasic(jsonObject);
    }

    /**
     * Parses the basic fields of a node from its json representation.
     *
     * @param jsonObject The json representation of a node
     */
    private void populateBasic(Object jsonObject) {
        setId(JsonHelper.getInt(jsonObject, "nid"));
        setUid(JsonHelper.getInt(jsonObject, "uid"));
        setTitle(JsonHelper.getString(jsonObject, "title"));
        setType(JsonHelper.getString(jsonObject, "type"));
        setCreated(JsonHelper.getLong(jsonObject, "created"));
        setUrl(JsonHelper.getString(jsonObject, "url"));
        setImageAddress(JsonHelper.getString(jsonObject, "image"));
        // Premium is true only when the value is exactly 1; any other number, such as 0 or 2,
        // gives false.
        setPremium(JsonHelper.getInt(jsonObject, "premium") == 1);
        // Content, teaser and links are cleared and full is set false, so a node reparsed from a
        // summary drops any earlier full data.
        setContent("");
        setTeaser("");
        setDownloadLinks(new ArrayList<Link>());
        setReady(true);
        setFull(false);
    }

    /**
     * Parses all fields of a node, including body, media and links, from its json representation.
     *
     * @param jsonObject The json representation of a node
     */
    private void populateFull(Object jsonObject) {
        populateBasic(jsonObject);
        // The teaser arrives as HTML; Html.fromHtml strips the markup and trim removes outer
        // whitespace, so the fragment can hide an empty teaser by its length.
        setTeaser(Html.fromHtml(JsonHelper.getString(JsonHelper.getField(jsonObject, "field_teaser"), "value")).toString().trim());
        // Drops inline height, width and font-size styles so the page stylesheet controls layout,
        // and removes iframe paragraphs. The iframe pattern is lazy and does not cross line
        // breaks: each matching <p> is removed up to its nearest </iframe></p>, and text between
        // two such paragraphs stays. Root-relative "/sites" addresses become absolute, so they do
        // not depend on the WebView base URL.
        setContent(JsonHelper
                .getString(JsonHelper.getField(jsonObject, "body"), "value")
                .replaceAll("style=\"(height|width|font-size)[^\"]*\"", "")
                .replaceAll("<p[^<]*><iframe.*?<\\/iframe><\\/p>", "")
                .trim()
                .replaceAll("\"/sites", "\"https://www.sports-news.example/sites")
        );

        // Get image address
        Object thumb = JsonHelper.getField(jsonObject, "field_thumbnail");
        // Replaces the image address that populateBasic set, using the resolved thumbnail uri.
        setImageAddress(JsonHelper.resolveUri(JsonHelper.getString(thumb, "uri")));

        // Get media and download Links
        Object video = JsonHelper.getField(jsonObject, "field_video");
        String videoLink = JsonHelper.resolveUri(JsonHelper.getString(video, "uri"));
        setMediaLink(videoLink);
        // The video goes first in the download list, titled with the node title, and its filesize
        // widens from int to long. addDownloadLink drops it when the resolved video address is
        // empty.
        addDownloadLink(new Link(getTitle(), videoLink, JsonHelper.getInt(video, "filesize")));
        Object[] links = JsonHelper.getArray(jsonObject, "field_links");
        // A missing links array gives null and the loop runs zero times; entries lacking a title
        // or url are skipped by addDownloadLink.
        for (int i = 0; links != null && i < links.length; i++) {
            addDownloadLink(new Link(JsonHelper.getString(links[i], "title"), JsonHelper.getString(links[i], "url")));
        }
        setReady(true);
        setFull(true);
    }

    @Override
    public SDMEntity create(Object jsonObject) {
        return new Node(jsonObject);
    }

    @Override
    public int getEmptyImage() {
        return R.drawable.sdm_node_empty;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void setTeaser(String teaser) {
        this.teaser = teaser;
    }

    public String getTeaser() {
        return teaser;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public void setCreated(long created) {
        this.created = created;
    }

    public long getCreated() {
        return created;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }

    public void addDownloadLink(Link link) {
        // Rejects null links and any link with an empty title or address, so the fragment gets
        // only entries it can show.
        if (link != null && link.hasTitle() && link.hasUrl())
            downloadLinks.add(link);
    }

    public void setDownloadLinks(ArrayList<Link> downloadLinks) {
        this.downloadLinks = downloadLinks;
    }

    public ArrayList<Link> getDownloadLinks() {
        return downloadLinks;
    }

    public void setMediaLink(String mediaLink) {
        this.mediaLink = mediaLink;
    }

    public String getMediaLink() {
        return mediaLink;
    }

    public void setPremium(boolean premium) {
        isPremium = premium;
    }

    public boolean isPremium() {
        return isPremium;
    }

    public String buildHtml(Context context) {
        Log.d(getClass().getSimpleName(), JsonHelper.getColorHex(R.color.sdm_grey_900, context));
        // Builds a whole page with inline CSS from HtmlStyles, a bundled font loaded by a relative
        // path, the body text color from a color resource and right-to-left direction around the
        // cleaned content. The relative font path resolves against the base URL that the WebView
        // is loaded with.
        return "<html><head><meta http-equiv=\"content-type\" content=\"text/html;\" charset=\"UTF-8\">" +
                "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, user-scalable=no\">" +
                "<style type=\"text/css\">" + HtmlStyles.getFirstCss() + HtmlStyles.getSecondCss() + HtmlStyles.getThirdCss() + HtmlStyles.getFourthCss() +
                "@font-face {font-family: MyFont;src: url(\"fonts/Shabnam-Light.ttf\")} " +
                "body {line-height: 175%;font-family: MyFont;text-align: justify;font-size:0.85em;color: " + JsonHelper.getColorHex(R.color.sdm_grey_900, context) + "} " +
                "img{height:auto;min-width: 50px;min-height: 50px;margin:8px 0;max-width:100%;} " +
                "</style></head><body dir=\"rtl\">" + getContent() +
                "</body></html>";
    }

    public String getCreatedAgo(boolean short_version, Context context) {
        // A positive elapsed span is formatted and followed by the "before" string; zero or a
        // negative span shows the wrong-timezone string instead.
        long date = JsonHelper.getTimeSince(getCreated());
        if (date > 0) {
            return JsonHelper.formatDuration(date, short_version, context) + " " + context.getResources().getString(R.string.sdm_time_before);
        } else {
            return context.getResources().getString(R.string.sdm_time_wrong_timezone);
        }
    }

}
