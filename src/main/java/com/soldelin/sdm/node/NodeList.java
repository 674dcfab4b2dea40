/*
 * Describes a filtered, paged list of nodes and holds the nodes loaded so far. The loader turns
 * the tags, types, image style, hot flag and time bounds into a list request, then parses the
 * reply into a new NodeList; callers merge its nodes with addNodes. addNodes keeps the nodes
 * sorted newest first and widens createdFrom and createdUntil to the oldest and newest created
 * times seen. The fragment uses createdFrom as the upper limit when it requests the next, older
 * page.
 */
package com.soldelin.sdm.node;

import android.util.Log;

import com.soldelin.sdm.model.SDMEntity;
import com.soldelin.sdm.util.HttpClient;
import com.soldelin.sdm.util.JsonHelper;
import com.soldelin.sdm.util.Response;
import com.soldelin.sdm.util.SDMFunction;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.Locale;

public class NodeList extends SDMEntity {

    private ArrayList<Integer> tags;
    private ArrayList<String> types;
    private ArrayList<SDMEntity> nodes;
    private String imageStyle;
    /**
     * Oldest created time among the loaded nodes; it is -1 before any merge and becomes
     * Integer.MAX_VALUE at the first addNodes, so the min comparison can lower it.
     */
    private long createdFrom;
    private long createdUntil;
    private boolean isHot;
    /**
     * Floor for created times: the loader sends max(lowerBound, 0) as the lower limit, and the
     * fragment stops paging once createdFrom reaches it.
     */
    private long lowerBound;

    public NodeList() {
        super(-1);
        resetFields();
    }

    public NodeList(ArrayList<Integer> tags, ArrayList<String> types) {
        super(-1);
        resetFields();
        setTags(tags);
        setTypes(types);
    }

    private void resetFields() {
        // -1 marks an unset id or bound, and thumbnail is the image style. Empty tags select the
        // tag-less request form in the loader.
        setId(-1);
        setCreatedFrom(-1);
        setLowerBound(-1);
        setCreatedUntil(-1);
        setImageStyle("thumbnail");
        setTags(new ArrayList<Integer>());
        setTypes(new ArrayList<String>());
        setNodes(new ArrayList<SDMEntity>());
    }

    public NodeList(Object jsonObject) {
        super(jsonObject);
    }

    @Override
    public SDMFunction<SDMEntity, Response> createLoader(SDMEntity entity) {
        return new SDMFunction<SDMEntity, Response>(entity) {
            @Override
            public Response compute(SDMEntity model) {

                // Build the url
                NodeList nodeList = (NodeList) model;
                // StringUtils.join makes comma lists; for example, tags [3, 7] become "3,7", and
                // an empty list gives an empty string.
                String tids = StringUtils.join(nodeList.getTags(), ",");
                String types = StringUtils.join(nodeList.getTypes(), ",");
                long from = Math.max(nodeList.getLowerBound(), 0);
                // A createdUntil of -1 means no upper limit and is sent as Integer.MAX_VALUE.
                long to = (nodeList.getCreatedUntil() != -1 ? nodeList.getCreatedUntil() : Integer.MAX_VALUE);
                String urlFormat, url;
                // With tags the request uses the tids_and parameter. Without tags it uses a fixed
                // vid parameter and adds hot=1 when the hot flag is set.
                if (nodeList.getTags().size() > 0) {
                    urlFormat = "https://www.sports-news.example//api/node/list?api_key=%s&tids_and=%s&types=%s&created_from=%d&created_to=%d&image_style=%s&rich=1";
                    url = String.format(Locale.US, urlFormat, "YOUR_API_KEY", tids, types, from, to, nodeList.getImageStyle());
                } else {
                    urlFormat = isHot() ?
                            "https://www.sports-news.example//api/node/list?api_key=%s&vid=4&types=%s&created_from=%d&created_to=%d&image_style=%s&hot=1&rich=1" :
                            "https://www.sports-news.example//api/node/list?api_key=%s&vid=4&types=%s&created_from=%d&created_to=%d&image_style=%s&rich=1";
                    url = String.format(Locale.US, urlFormat, "YOUR_API_KEY", types, from, to, nodeList.getImageStyle());
                }
                Response response = new HttpClient().request(url, null, null, 5);
                // The reply is parsed into a fresh NodeList; its nodes are not merged into this
                // list here.
                response.setObject(new NodeList(new JsonHelper().parse(response.getMessage())));
                return response;
            }
        };
    }

    @Override
    public void parse(Object jsonObject) {
        // Starts from empty filters and nodes, gets the Node entities through parseList on a
        // Node(null), and merges them with addNodes.
        setTags(new ArrayList<Integer>());
        setTypes(new ArrayList<String>());
        setNodes(new ArrayList<SDMEntity>());
        addNodes((ArrayList) (new Node(null).parseList(jsonObject)));
        setReady(true);
    }

    /**
     * Synchronized on this list, so two merges do not interleave their insertions.
     */
    synchronized public void addNodes(ArrayList<SDMEntity> nodeList) {
        if (getCreatedFrom() == -1) setCreatedFrom(Integer.MAX_VALUE);
        for (SDMEntity sdmEntity : nodeList) {
            Node node = (Node) sdmEntity;
            // Nodes are kept ordered from newest to oldest
            int insertionIndex;
            // Scans back from the end to the first node that is as new or newer, so equal times
            // keep arrival order. For example, existing times [50, 30, 10] and a new 30 give index
            // 2, which yields [50, 30, 30, 10].
            for (insertionIndex = nodes.size(); insertionIndex > 0; insertionIndex--) {
                Node n = (Node) nodes.get(insertionIndex - 1);
                if (node.getCreated() <= n.getCreated())
                    break;
            }
            if (insertionIndex == nodes.size())
                nodes.add(node);
            else
                nodes.add(insertionIndex, node);
            // createdUntil starts at -1, so the first node's time replaces it through max.
            setCreatedUntil(Math.max(getCreatedUntil(), node.getCreated()));
            setCreatedFrom(Math.min(getCreatedFrom(), node.getCreated()));
            Log.d(getClass().getSimpleName(), getCreatedFrom() + " - " + getCreatedUntil());
        }
        setReady(true);
    }

    @Override
    public SDMEntity copy() {
        // Copies filters, bounds and the hot flag but no nodes, so a loader run on the copy yields
        // a separate page. The cloned lists let the copy's filters change without touching the
        // original's.
        NodeList copy = new NodeList();

        copy.setCreatedFrom(getCreatedFrom());
        copy.setCreatedUntil(getCreatedUntil());
        copy.setLowerBound(getLowerBound());
        copy.setImageStyle(getImageStyle());
        copy.setHot(isHot());

        copy.setTags((ArrayList<Integer>) getTags().clone());
        copy.setTypes((ArrayList<String>) getTypes().clone());

        return copy;
    }

    @Override
    public boolean isEmpty() {
        // Empty means no nodes, whatever the ready state is.
        return !hasNodes();
    }

    public void setTags(ArrayList<Integer> tags) {
        this.tags = tags;
    }

    public ArrayList<Integer> getTags() {
        return tags;
    }

    public void setTypes(ArrayList<String> types) {
        this.types = types;
    }

    public ArrayList<String> getTypes() {
        return types;
    }

    public void setCreatedUntil(long createdUntil) {
        this.createdUntil = createdUntil;
    }

    public long getCreatedUntil() {
        return createdUntil;
    }

    protected void setCreatedFrom(long createdFrom) {
        this.createdFrom = createdFrom;
    }

    public long getCreatedFrom() {
        return createdFrom;
    }

    public void setImageStyle(String imageStyle) {
        this.imageStyle = imageStyle;
    }

    public String getImageStyle() {
        return imageStyle;
    }

    public void setNodes(ArrayList<SDMEntity> nodes) {
        this.nodes = nodes;
    }

    public ArrayList<SDMEntity> getNodes() {
        return nodes;
    }

    public boolean hasNodes() {
        return nodes != null && nodes.size() > 0;
    }

    public void setHot(boolean hot) {
        isHot = hot;
    }

    public boolean isHot() {
        return isHot;
    }

    public void setLowerBound(long lowerBound) {
        this.lowerBound = lowerBound;
    }

    public long getLowerBound() {
        return lowerBound;
    }
}
