/*
 * Models a time series definition stored in an XML file: a title and uid, one key column, an
 * ordered list of other columns, and a map from column id to column. importFromXML fills these
 * from a TimeSeries root element and its Column children, and exportXML writes them back with the
 * key column first. parseFormula evaluates nested prefix formulas such as SUM(a,MUL(b,2)) over one
 * row of data. calculate resolves each operand either as a number or as a column id, looked up
 * first in the id map and then in the row. Ids reach that map only through importFromXML or
 * addIDEntry; columns added with addColumn or setColumn must be registered with addIDEntry before
 * formulas can name them.
 */
package kr.galsavo.m_teresa.model.timeseries;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import kr.galsavo.m_teresa.model.Common;
import kr.galsavo.m_teresa.utils.DocsetUtil;
import kr.galsavo.m_teresa.utils.StringUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class TimeSeries {

    private final String TAG = TimeSeries.class.getName();

    private String mTitle;
    private String mUid;

    /**
     * Kept apart from mColumns; importFromXML stores the key-flagged column here and never adds it
     * to the list.
     */
    private TSColumn mKeyColumn;
    private ArrayList<TSColumn> mColumns;

    /**
     * Maps a column id to its column; calculate resolves column-id operands through this map only.
     */
    private HashMap<String, TSColumn> mIDColumnMap;

    /**
     * Set by importFromXML and exportXML before they know whether the read or write succeeds.
     */
    private String mPath;

    public TimeSeries() {
        mTitle = "";
        mUid = "";

        mColumns = new ArrayList<>();

        mIDColumnMap = new HashMap<>();
        mPath = "";
    }

    /**
     * Empties the id map as well, so a later importFromXML starts from nothing instead of
     * appending.
     */
    public void clear() {
        mKeyColumn = null;
        mColumns.clear();
        mIDColumnMap.clear();
        mUid = "";
        mTitle = "";
        mPath = "";
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String mTitle) {
        this.mTitle = mTitle;
    }

    public String getUid() {
        return mUid;
    }

    public void setUid(String mUid) {
        this.mUid = mUid;
    }

    public TSColumn getKeyColumn() {
        return mKeyColumn;
    }

    public void setKeyColumns(TSColumn keyColumn) {
        mKeyColumn = keyColumn;
    }

    /**
     * Returns the internal list itself, so changes made by callers change this series.
     */
    public ArrayList<TSColumn> getColumns() {
        return mColumns;
    }

    public void setColumns(ArrayList<TSColumn> mColumns) {
        this.mColumns = mColumns;
    }

    public void addColumn(TSColumn temp) {
        mColumns.add(temp);
    }

    public void addColumn(int index, TSColumn temp) {
        mColumns.add(index, temp);
    }

    /**
     * Positions outside 0 to 5 are ignored. A position at or past the end appends instead of
     * placing: with two columns, position 4 adds the column at index 2.
     */
    public void setColumn(int position, TSColumn temp) {
        if (position < 0 || position >= 6) {

        } else {
            if (position >= mColumns.size()) {
                mColumns.add(temp);
            } else {
                mColumns.set(position, temp);
            }
        }
    }

    /**
     * Only the upper bound is checked; a negative index reaches ArrayList.get, which throws.
     */
    public TSColumn getColumn(int index) {
        if (index >= mColumns.size()) {
            return null;
        }
        return mColumns.get(index);
    }

    public String getPath() {
        return mPath;
    }

    public void setPath(String mPath) {
        this.mPath = mPath;
    }

    @Override
    public String toString() {
        return "TimeSeries{" +
                "TAG=" + TAG +
                ", mTitle=" + mTitle +
                ", mUid=" + mUid +
                ", mPath=" + mPath +
                ", mKeyColumn=" + mKeyColumn +
                ", mColumns=" + mColumns +
                ", mIDColumnMap=" + mIDColumnMap +
                '}';
    }

    @Override
    public boolean equals(Object temp) {
        if (this == temp) {
            return true;
        }
        if (!(temp instanceof TimeSeries)) {
            return false;
        }
        TimeSeries ts = (TimeSeries) temp;
        // Only the key column, the column list (compared element by element with TSColumn.equals)
        // and the title take part; uid, path and the id map are ignored.
        boolean keyEquals = mKeyColumn == null ? ts.getKeyColumn() == null : mKeyColumn.equals(ts.getKeyColumn());
        return keyEquals && mColumns.equals(ts.getColumns()) && mTitle.equals(ts.getTitle());
    }

    @Override
    public int hashCode() {
        // Hashes the title alone, which equals also requires to match, so equal series get equal
        // hashes.
        return mTitle == null ? 0 : mTitle.hashCode();
    }

    /**
     * Evaluates with two stacks. Operator names are pushed at each '(' and operands when a ',' or
     * ')' ends them; each ')' pops one operator and two operands and pushes the result. Returns
     * the final number as text, an empty string for a null or empty formula, or the message of any
     * exception raised along the way, such as SUM(Empty,3).
     */
    public String parseFormula(String formula, HashMap<String, String> rowMap, boolean check) {
        if (formula == null || StringUtil.isEmpty(formula)) {
            return "";
        }
        String out;

        ArrayList<String> parseOpt = new ArrayList<>();
        ArrayList<String> parseVal = new ArrayList<>();

        try {
            // Splitting on parentheses and commas gives the tokens in order. The empty pieces that
            // appear between adjacent delimiters such as ")," are removed, so argIndex walks only
            // real tokens.
            String[] tempSplit = formula.split("(\\(|\\)|,)");
            ArrayList<String> tempArg = new ArrayList<>(Arrays.asList(tempSplit));
            tempArg.removeAll(Arrays.asList("", null));
            int argIndex = 0;

            for (int i = 0; i < formula.length(); i++) {
                // && binds tighter than ||, so every '(' consumes the next token (the operator
                // name). A ',' consumes one only when it does not follow ')', because then the
                // operand before it was already produced by a nested call: in SUM(MUL(2,3),4) the
                // comma after ")" reads nothing.
                if (formula.charAt(i) == '(' || formula.charAt(i) == ',' && i - 1 > 0 && formula.charAt(i - 1) != ')') {
                    // A token that is neither an operator name nor a number or column id is still
                    // consumed here and simply dropped.
                    if (argIndex < tempArg.size()) {
                        String temp = tempArg.get(argIndex).trim();
                        if (temp.matches("(SUM|SUB|MUL|DIV|AVG)")) {
                            parseOpt.add(temp);
                        } else if (Common.checkColumnID(temp) || Common.checkNumber(temp)) {
                            parseVal.add(temp);
                        }
                        argIndex++;
                    }
                } else if (formula.charAt(i) == ')') {
                    // At ')' the last operand is read unless the ')' closes a nested call, as the
                    // final ')' of SUM(2,MUL(3,4)) does; that one pops SUM with x 2 and y 12.
                    if (argIndex < tempArg.size() && i - 1 > 0 && formula.charAt(i - 1) != ')') {
                        String temp = tempArg.get(argIndex).trim();
                        if (Common.checkColumnID(temp) || Common.checkNumber(temp)) {
                            parseVal.add(temp);
                            argIndex++;
                        }
                    }
                    // Trace of SUM(2,3), assuming Common.checkNumber accepts both digits: '('
                    // pushes SUM, ',' pushes 2, ')' pushes 3, then SUM, 3 and 2 are popped and 5
                    // is pushed. Input that leaves a stack empty makes remove throw, and that
                    // message becomes the result.
                    String opt = parseOpt.remove(parseOpt.size() - 1);
                    String y = parseVal.remove(parseVal.size() - 1);
                    String x = parseVal.remove(parseVal.size() - 1);

                    BigDecimal result = calculate(opt, x, y, rowMap, check);
                    parseVal.add(result.toString());
                }
            }
            // The value left at the bottom of the stack is the result; a formula with no ')'
            // leaves the stack empty, so get throws and its message is returned.
            out = parseVal.get(0);
        } catch (Exception e) {
            e.printStackTrace();
            out = e.getMessage();
        }
        return out;
    }

    /**
     * Resolves each operand in turn. A numeric literal is used as is. Otherwise, when check is
     * true, the operand counts as 1, so a formula's shape can be tried without row data. Otherwise
     * a known column id leads to its column, whose value is the key of that column's cell in
     * rowMap.
     */
    private BigDecimal calculate(String opt, String x, String y, HashMap<String, String> rowMap, boolean check) throws Exception {
        BigDecimal xDec = null;
        BigDecimal yDec = null;

        Object xToString = null;
        Object yToString = null;

        if (Common.checkNumber(x)) {
            xDec = new BigDecimal(x.toString());
            xToString = xDec;
        } else if (check) {
            xDec = new BigDecimal(1);
            xToString = xDec;
        } else if (Common.checkColumnID(x) && mIDColumnMap.containsKey(x)) {
            String strX = rowMap.get(mIDColumnMap.get(x).getValue());
            // A missing cell (null) or non-numeric text leaves the operand unresolved instead of
            // failing here.
            try {
                xDec = new BigDecimal(strX.trim());
                xToString = xDec;
            } catch (Exception e) {
            }
        }

        if (Common.checkNumber(y)) {
            yDec = new BigDecimal(y.toString());
            yToString = yDec;
        } else if (check) {
            yDec = new BigDecimal(1);
            yToString = yDec;
        } else if (Common.checkColumnID(y) && mIDColumnMap.containsKey(y)) {
            String strY = rowMap.get(mIDColumnMap.get(y).getValue());
            try {
                yDec = new BigDecimal(strY.trim());
                yToString = yDec;
            } catch (Exception e) {
            }
        }

        // Unresolved operands are reported as Empty, for example DIV(Empty,4) when the first
        // operand's cell is blank.
        if (xToString == null || yToString == null) {
            throw new Exception(opt + "(" + (xToString == null ? "Empty" : xToString) + "," + (yToString == null ? "Empty" : yToString) + ")");
        }

        BigDecimal out;
        switch (opt) {
            case "SUM":
                out = xDec.add(yDec);
                break;
            case "SUB":
                out = xDec.subtract(yDec);
                break;
            case "MUL":
                out = xDec.multiply(yDec);
                break;
            case "DIV":
                // Quotients keep four decimal places rounded half up, so DIV(10,3) gives 3.3333. A
                // zero divisor makes BigDecimal throw ArithmeticException, which parseFormula
                // turns into its result text.
                out = xDec.divide(yDec, 4, BigDecimal.ROUND_HALF_UP);
                break;
            case "AVG":
                // The mean of two operands at the same scale: AVG(1,2) gives 3 / 2 = 1.5000.
                out = xDec.add(yDec).divide(new BigDecimal(2), 4, BigDecimal.ROUND_HALF_UP);
                break;
            default:
                throw new Exception(opt + "(" + (xToString == null ? "Empty" : xToString) + "," + (yToString == null ? "Empty" : yToString) + ")");
        }
        return out;
    }

    /**
     * Read TS from XML file
     *
     * @param file XML File
     * @return true if current file importable as TS else false
     */
    public boolean importFromXML(File file) {
        // Returns true only for a readable file whose root is TimeSeries with non-empty uid and
        // name attributes.
        boolean out = false;
        if (file != null && file.exists() && file.canRead()) {
            // Recorded before parsing, so the path stays set even when the file is not a valid
            // series.
            mPath = file.getPath();
            Document doc;
            try {
                doc = DocsetUtil.DocBuilder.parse(file);

                // if doc null SAXException fired
                if (doc != null) {
                    if (doc.getDocumentElement() == null) {
                        Log.e(TAG, "importFromXML doc.getDocumentElement: " + doc.getDocumentURI());
                    } else {
                        // check root element name
                        String rootNodeName = doc.getDocumentElement().getNodeName();

                        if (rootNodeName != null && rootNodeName.equals("TimeSeries")) {

                            Element root = doc.getDocumentElement();

                            // getAttribute returns an empty string for a missing attribute. Both
                            // values are kept on this series even when the check below rejects the
                            // file.
                            mUid = root.getAttribute("uid");
                            mTitle = root.getAttribute("name");

                            if (!mUid.isEmpty() && !mTitle.isEmpty()) {
                                NodeList nodeList = root.getChildNodes();

                                // Only direct Column children are read. Nothing is cleared first,
                                // so columns already held stay and the file's columns are appended
                                // after them.
                                for (int nodeIndex = 0; nodeIndex < nodeList.getLength(); nodeIndex++) {
                                    Node temp = nodeList.item(nodeIndex);
                                    if (temp.getNodeType() == Node.ELEMENT_NODE) {
                                        Element element = (Element) temp;
                                        if (element.getNodeName().equals("Column")) {
                                            TSColumn column = TSColumn.importColumn(element);
                                            if (column == null) {
                                                Log.d(TAG, "importFromXML: column null");
                                            } else if (column.isKey()) {
                                                // If several Column elements are flagged as key, the
                                                // last one wins.
                                                mKeyColumn = column;
                                            } else {
                                                mColumns.add(column);

                                                // A num column without an id gets a generated TS id
                                                // so formulas can name it. Other columns are mapped
                                                // under whatever id they have, so columns with no id
                                                // attribute share the null key, each replacing the
                                                // previous one.
                                                if ("num".equals(column.getType()) && StringUtil.isEmpty(column.getId())) {
                                                    String id = DocsetUtil.getRandomID("TS");
                                                    column.setId(id);
                                                    mIDColumnMap.put(column.getId(), column);
                                                } else {
                                                    mIDColumnMap.put(column.getId(), column);
                                                }
                                            }
                                        }
                                    }
                                }
                                // Set once uid and name pass, even if no Column element was
                                // usable.
                                out = true;
                            }
                        }
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (SAXException e) {
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "importFromXML: file can not read");
            mPath = "";
        }
        return out;
    }

    /**
     * Needs a non-empty uid and title and a key column. The document is built in memory, with the
     * key column before the others, then serialized to the file through DocsetUtil.Transformer.
     * Returns true only when that transform completes.
     */
    public boolean exportXML(File file) {
        boolean out = false;
        if (StringUtil.isEmpty(mUid) || StringUtil.isEmpty(mTitle)) {
            Log.e(TAG, "exportXML(Time Series): mUid or mTitle is empty");
        } else {
            // Changed before anything is written, so it holds the new path even if the export
            // stops below.
            mPath = file.getPath();

            Document doc = DocsetUtil.DocBuilder.newDocument();

            Element root = doc.createElement("TimeSeries");
            root.setAttribute("uid", mUid);
            root.setAttribute("name", mTitle);

            doc.appendChild(root);

            // Without a key column nothing is written to the file.
            if (mKeyColumn == null) {
                Log.e(TAG, "exportXML(Time Series): Key Column is empty");
            } else {
                mKeyColumn.exportColumn(root);
                for (TSColumn column : mColumns) {
                    column.exportColumn(root);
                }
                try {
                    DOMSource source = new DOMSource(doc);
                    StreamResult result = new StreamResult(file);

                    DocsetUtil.Transformer.transform(source, result);
                    out = true;
                    return out;
                } catch (TransformerConfigurationException e) {
                    e.printStackTrace();
                } catch (TransformerException e) {
                    e.printStackTrace();
                }
                Log.e(TAG, "exportXML(Time Series): Exception write file");
            }
        }
        return out;
    }

    /**
     * Draws ids until one is not already a key of mIDColumnMap, recursing once per collision. The
     * id is not registered here, so callers pair it with addIDEntry.
     */
    public String getRandomID(String prefix) {
        String id = DocsetUtil.getRandomID(prefix);
        if (mIDColumnMap.containsKey(id)) {
            id = getRandomID(prefix);
        }
        return id;
    }

    /**
     * Lets calculate resolve this id; an existing entry under the same key is replaced.
     */
    public void addIDEntry(String key, TSColumn column) {
        mIDColumnMap.put(key, column);
    }
}
