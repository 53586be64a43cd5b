/*
 * Holds one column of a time series: a value, a display name, a type, an optional id, and flags
 * for whether it is the key column and whether it is drawn as a graph. importColumn builds a
 * column from a Column XML element. exportColumn writes the same attributes back as a new Column
 * child of a given root, so the attributes it writes are the ones importColumn reads. Setters
 * return the column itself, so calls can be chained.
 */
package kr.galsavo.m_teresa.model.timeseries;

import kr.galsavo.m_teresa.model.Common;
import kr.galsavo.m_teresa.utils.StringUtil;

import org.w3c.dom.Element;

public class TSColumn {

    private static String TAG = TSColumn.class.getName();

    /**
     * TimeSeries.calculate uses this value as the key of this column's cell in a row map.
     */
    private String mValue;
    private String mType;
    private String mName;
    private boolean mKey;
    private boolean mGraph;
    /**
     * Id that formulas use to name this column; null when the XML element had no id attribute.
     */
    private String mId;

    public TSColumn() {

    }

    public TSColumn(String mValue, String mType, String mName, boolean mKey, boolean mGraph, String mId) {
        this.mValue = mValue;
        this.mType = mType;
        this.mName = mName;
        this.mKey = mKey;
        this.mGraph = mGraph;
        this.mId = mId;
    }

    public String getValue() {
        return mValue;
    }

    public TSColumn setValue(String mValue) {
        this.mValue = mValue;
        return this;
    }

    public String getType() {
        return mType;
    }

    public TSColumn setType(String type) {
        mType = type;
        return this;
    }

    public String getName() {
        return mName;
    }

    public TSColumn setName(String mName) {
        this.mName = mName;
        return this;
    }

    public boolean isKey() {
        return mKey;
    }

    public TSColumn setKey(boolean mKey) {
        this.mKey = mKey;
        return this;
    }

    public boolean isGraph() {
        return mGraph;
    }

    public TSColumn setGraph(boolean mGraph) {
        this.mGraph = mGraph;
        return this;
    }

    public String getId() {
        return mId;
    }

    public TSColumn setId(String mId) {
        this.mId = mId;
        return this;
    }

    /**
     * With name Temp, type num, id TS1, value t1 and graph off this gives
     * "Temp\nType:num/TS1\nValue:t1\nRender Graph:false".
     */
    public String getInfoString() {
        return
                mName + "\n" +
                        "Type:" + mType + (mId != null ? "/" + mId + "\n" : "\n") +
                        "Value:" + mValue + "\n" +
                        "Render Graph:" + mGraph;
    }

    @Override
    public String toString() {
        // With the same fields as above this gives "Temp\n(t1/num/TS1)"; the id part is dropped
        // when the id is null.
        return mName + "\n(" + mValue + "/" + mType + (mId != null ? "/" + mId : "") + ")";
    }

    @Override
    public boolean equals(Object temp) {
        TSColumn tempColumn = (TSColumn) temp;
        // A field that is null on this object is not compared, so it matches anything in the other
        // column; the two flags are always compared.
        return  (mName == null || mName.equals(tempColumn.getName())) &&
                (mType == null || mType.equals(tempColumn.getType())) &&
                (mValue == null || mValue.equals(tempColumn.getValue())) &&
                (mId == null || mId.equals(tempColumn.getId())) &&
                mGraph == tempColumn.isGraph() &&
                mKey == tempColumn.isKey();
    }

    /**
     * Import TSColumn from XML Node
     * @param node XML Node
     * @return TSColumn if current node has 'value' attribute else null
     */
    public static TSColumn importColumn(Element node) {
        TSColumn column = new TSColumn();

        // value attribute
        column.setValue(node.getAttribute("value"));

        // validate node and import optional attribute only valid node
        if (StringUtil.isEmpty(column.getValue())) {
            // An element without a non-empty value is rejected as a whole, and the caller receives
            // null.
            column = null;
        } else {
            // name attribute
            column.setName(node.getAttribute("name"));
            // type attribute
            column.setType(node.getAttribute("type"));
            // id attribute (optional)
            if (node.hasAttribute("id")) {
                // Left null when the attribute is absent, unlike name and type, which DOM
                // getAttribute returns as an empty string when missing.
                column.setId(node.getAttribute("id"));
            }
            // key attribute
            String key = node.getAttribute("key");
            // The flag is true only when Common.checkBoolean accepts the text; a missing attribute
            // reaches it as an empty string.
            if (Common.checkBoolean(key)) {
                column.setKey(true);
            } else {
                column.setKey(false);
            }

            // graph attribute
            String graph = node.getAttribute("graph");
            if (Common.checkBoolean(graph)) {
                column.setGraph(true);
            } else {
                column.setGraph(false);
            }
        }

        return column;
    }

    /**
     * Export attribute/value
     */
    public Element exportColumn(Element root) {

        Element column = root.getOwnerDocument().createElement("Column");

        column.setAttribute("value", mValue);
        column.setAttribute("name", mName);
        column.setAttribute("type", mType);
        // The id is written only when non-empty, so a column read without an id is written back
        // without one.
        if (!StringUtil.isEmpty(mId)) {
            column.setAttribute("id", mId);
        }
        // Both flags are always written as an explicit "true" or "false".
        if (mKey) {
            column.setAttribute("key", "true");
        } else {
            column.setAttribute("key", "false");
        }
        if (mGraph) {
            column.setAttribute("graph", "true");
        } else {
            column.setAttribute("graph", "false");
        }

        // The element is attached to root here, so callers only use the return value if they need
        // it.
        root.appendChild(column);

        return column;
    }
}
