/*
 * Stores calculation formulas such as SUM(1,MUL(2,3)) and evaluates them with BigDecimal
 * arithmetic; operands may be numbers or IDs that point to numeric or code answers elsewhere in
 * the question set. setCalValue first evaluates a formula in validation mode, where every
 * non-number operand counts as 1, and keeps the formula only if that yields a number.
 * getCalResult, getValueList and isCompleted evaluate the stored formula against live answers.
 * Evaluation errors come back as the exception message in place of a number, so callers test the
 * result with BigDecimal or Common.checkNumber. importAnswer and exportAnswer read and write the
 * formulas themselves, with the default unit as attributes.
 */
package kr.galsavo.m_teresa.model.answer;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kr.galsavo.m_teresa.model.Answer;
import kr.galsavo.m_teresa.model.Common;
import kr.galsavo.m_teresa.utils.StringUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class CalAnswer extends Answer {
    private String TAG = CalAnswer.class.getName();

    protected String mDefaultUnitCode = "";
    protected String mDefaultUnitCodingScheme = "";
    protected String mDefaultUnitMeaning = "";

    /**
     * Formula text per value slot, with "" for an empty slot; slots are addressed by index, so
     * setCalValue needs the slot to exist already.
     */
    protected List<String> mCalValueList = new ArrayList<String>(3);

    /**
     * Pre-fills valueCount empty slots so setCalValue can fill them by index; the unit constructor
     * starts with no slots and relies on importAnswer to add one per Value.
     */
    public CalAnswer(int valueCount) {
        super("cal");

        for (int i = 0; i < valueCount; i++) {
            mCalValueList.add("");
        }
    }

    public CalAnswer(String unitCode, String unitCodingScheme, String unitMeaning) {
        super("cal");

        mDefaultUnitCode = unitCode;
        mDefaultUnitCodingScheme = unitCodingScheme;
        mDefaultUnitMeaning = unitMeaning;
    }

    /**
     * Evaluates nested prefix calls with two stacks. The formula is split on parentheses and
     * commas into tokens. A character scan then takes the next token at each '(' or at a comma not
     * right after ')', pushing operators and operands separately, and each ')' pops one operator
     * and two operands and pushes the result. E.g. SUM(1,MUL(2,3)) gives tokens SUM,1,MUL,2,3; the
     * first ')' computes MUL(2,3)=6 and the second SUM(1,6)=7, returning "7" when
     * Common.checkNumber accepts plain digits.
     */
    public String parseFormula(String formula, boolean isValidationCheck) {
        // 검증시에 사용되는 경우 숫자이거나 ID(존재하지 않는 코드포함) 만 valStack에 넣어 정상적으로 처리되는지 확인(숫자, ID(코드포함) 아닌 경우 예외처리)
        String result = "";
        if (formula == null || StringUtil.isEmpty(formula)) {
            result = "";
        } else {
            ArrayList<String> optStack = new ArrayList<String>();
            ArrayList<String> valStack = new ArrayList<String>();
            try {
                // 정상적인 경우 (opt(,,,,)) 괄호도 포함해서 전체 분리
                String[] argArray = formula.split("(\\(|\\)|,)");
                ArrayList<String> args = new ArrayList<String>(
                        Arrays.asList(argArray));
                // 빈 문자열과 null 제거
                args.removeAll(Arrays.asList("", null));

                // 임시 args인덱스
                int tempArgIndex = 0;

                for (int i = 0; i < formula.length(); i++) {
                    // A comma right after ')' takes no token, because that closing parenthesis
                    // already pushed the nested result as an operand.
                    if (formula.charAt(i) == '('
                            || formula.charAt(i) == ',' && (i - 1 > 0)
                            && formula.charAt(i - 1) != ')') {
                        if (tempArgIndex < args.size()) {
                            String temp = args.get(tempArgIndex).trim();
                            if (temp.matches("(SUM|SUB|MUL|DIV|AVG)")) {
                                optStack.add(temp);
                            } else if (Common.checkNumID(temp)
                                    || Common.checkCodeID(temp)
                                    || Common.checkNumber(temp)) {
                                valStack.add(temp);
                            }
                            tempArgIndex++;
                        }
                    } else if (formula.charAt(i) == ')') {
                        // The last argument before ')' is pushed here, unless this ')' directly
                        // follows another ')', where the inner result is already on the stack.
                        if (tempArgIndex < args.size() && (i - 1 > 0)
                                && formula.charAt(i - 1) != ')') {
                            String temp = args.get(tempArgIndex).trim();
                            if (Common.checkNumID(temp)
                                    || Common.checkCodeID(temp)
                                    || Common.checkNumber(temp)) {
                                valStack.add(temp);
                                tempArgIndex++;
                            }
                        }

                        // Each ')' needs one operator and two operands; a token not recognised
                        // above was never pushed, so a pop can fail here and the exception message
                        // is returned instead of a number.
                        String opt = optStack.remove(optStack.size() - 1);
                        String y = valStack.remove(valStack.size() - 1);
                        String x = valStack.remove(valStack.size() - 1);
                        valStack.add(calculate(opt, x, y, isValidationCheck)
                                .toString());
                    }
                }
                // After the outermost ')' the stack holds one value, the final result as
                // BigDecimal text.
                result = valStack.get(0);
            } catch (Exception e) {
                // Arithmetic and stack errors are not rethrown; their message is the return value,
                // so callers must check that it is numeric.
                result = e.getMessage();
            }
        }
        return result;
    }

    /**
     * Resolves each operand to a BigDecimal: a number is parsed, and in validation mode any other
     * token counts as 1. A numeric ID takes that answer's value. A code ID takes the selected
     * code's point, or else 1 for MUL or DIV and 0 for the other operators.
     */
    private BigDecimal calculate(String opt, String x, String y, boolean isValidationCheck) throws Exception {
        BigDecimal xBG = null;
        String xVal = null;
        BigDecimal yBG = null;
        String yVal = null;

        // x값이 입력된 경우
        if (Common.checkNumber(x)) {
            // 숫자로 입력한 경우
            xBG = new BigDecimal(x.toString());
            xVal = xBG.toString();
        } else if (isValidationCheck) {
            xBG = new BigDecimal(1);
            xVal = xBG.toString();
        } else if(Common.checkNumID(x)) {
            // 숫자형 ID인 경우
            xBG = this.getQuestion().getQuestionSet().getIDNumAnswer(x);
            xVal = xBG == null ? null : xBG.toString();
        } else if (Common.checkCodeID(x)) {
            // 코드형 Answer- point 점수를 계산값으로 사용
            CodeAnswer codeAnswer = getQuestion().getQuestionSet().getIDCodeAnswer(x);
            if (codeAnswer.isSelected() && !StringUtil.isEmpty(codeAnswer.getPoint())) {
                xBG = new BigDecimal(codeAnswer.getPoint());
                xVal = xBG.toString();
            } else if(opt.equalsIgnoreCase("mul")
                    || opt.equalsIgnoreCase("div")){
                xBG = new BigDecimal(1);
                xVal = xBG.toString();
            } else {
                xBG = new BigDecimal(BigInteger.ZERO);
                xVal = xBG.toString();
            }
        }



        // y값이 입력된 경우
        if (Common.checkNumber(y)) {
            yBG = new BigDecimal(y.toString());
            yVal = yBG.toString();
        } else if (isValidationCheck) {
            yBG = new BigDecimal(1);
            yVal = yBG.toString();
        } else if(Common.checkNumID(y)) {
            yBG = this.getQuestion().getQuestionSet().getIDNumAnswer(y);
            yVal = yBG == null ? null : yBG.toString();
        } else if (Common.checkCodeID(y)) {
            CodeAnswer codeAnswer = getQuestion().getQuestionSet().getIDCodeAnswer(y);
            if (codeAnswer.isSelected() && !StringUtil.isEmpty(codeAnswer.getPoint())) {
                yBG = new BigDecimal(codeAnswer.getPoint());
                yVal = yBG.toString();
            } else if (opt.equalsIgnoreCase("mul")
                    || opt.equalsIgnoreCase("div")) {
                yBG = new BigDecimal(1);
                yVal = yBG.toString();
            } else {
                yBG = new BigDecimal(BigInteger.ZERO);
                yVal = yBG.toString();
            }
        }


        // An operand that matched no category, or a numeric ID whose answer is null, stays null
        // and raises an exception such as "SUM(empty,2)", which parseFormula returns as its
        // result.
        if (xVal == null || yVal == null) {
            throw new Exception(opt + "(" + (xVal == null ? "empty" : xVal) + ","
                    + (yVal == null ? "empty" : yVal) + ")");
        }

        BigDecimal result;
        // 연산
        switch (opt) {
            case "SUM":
                result = xBG.add(yBG);
                break;
            case "SUB":
                result = xBG.subtract(yBG);
                break;
            case "MUL":
                result = xBG.multiply(yBG);
                break;
            // Division keeps 4 decimal places rounded half up, e.g. DIV(1,3) gives 0.3333; a zero
            // divisor makes BigDecimal throw ArithmeticException, which parseFormula catches.
            case "DIV":
                result = xBG.divide(yBG, 4,
                        BigDecimal.ROUND_HALF_UP);
                break;
            // AVG averages exactly two operands at the same scale, e.g. AVG(3,4) gives 3.5000.
            case "AVG":
                result = xBG.add(yBG);
                result = result.divide(new BigDecimal(2),
                        4, BigDecimal.ROUND_HALF_UP);
                break;
            // Reached only for operator text outside the five names; parseFormula pushes only
            // those uppercase names, so calls through it do not land here.
            default:
                throw new Exception(opt + "("
                        + (xVal == null ? "empty" : xVal) + ","
                        + (yVal == null ? "empty" : yVal) + ")");
        }
        return result;
    }

    public void setDefaultUnit(String unitCode, String unitCodingScheme, String unitMeaning) {
        mDefaultUnitCode = unitCode;
        mDefaultUnitMeaning = unitMeaning;
        mDefaultUnitCodingScheme = unitCodingScheme;
    }

    public String getDefaultUnitCode() {
        return mDefaultUnitCode;
    }

    public String getDefaultUnitCodingScheme() {
        return mDefaultUnitCodingScheme;
    }

    public String getDefaultUnitMeaning() {
        return mDefaultUnitMeaning;
    }

    /**
     * Stores the formula, not its result, when the validation run yields text that BigDecimal
     * accepts; otherwise the slot is set to "" and false is returned. valueIndex must name an
     * existing slot, since List.set throws otherwise.
     */
    public boolean setCalValue(int valueIndex, String calValue) {
        boolean result = true;

        String calResult = parseFormula(calValue, true);

        try {
            // 계산 결과가 숫자인지 확인
            new BigDecimal(calResult);

            mCalValueList.set(valueIndex, calValue);
        } catch(Exception e) {
            mCalValueList.set(valueIndex, "");
            e.printStackTrace();

            result = false;
        }

        return result;
    }


    public String getCalValue(int valueIndex) {
        return mCalValueList.get(valueIndex);
    }

    /**
     * Evaluates with live answers, so the result can differ from the validation run and may be
     * exception text instead of a number.
     */
    public String getCalResult(int valueIndex) {
        String result = parseFormula(mCalValueList.get(valueIndex), false);

        return result;
    }


    @Override
    public void clear() {
        mCalValueList.clear();
    }

    @Override
    public void clearData() {

    }


    @Override
    public int getValueCount() {
        return mCalValueList.size();
    }

    /**
     * Counts slots, filled or not, against the limits; a non-positive limit is not enforced.
     */
    @Override
    public boolean isValid() {
        return ((mMin <= 0 || mCalValueList.size() >= mMin)
                && (mMax <= 0 || mCalValueList.size() <= mMax));
    }

    @Override
    public int isCompleted() {
        int result;

        mAnswerErrorMsg = "";

        if (!isValid()) {
            mAnswerErrorMsg = "Invalid Answer (" + getType() + ")\n";
            result = -1;
        } else {
            // Counts slots whose evaluated result, not the formula, passes Common.checkNumber, and
            // hands that count to the inherited checkCompleted.
            int completedValue = 0;
            for (int i = 0; i < mCalValueList.size(); i++) {
                // 수식이 아닌 결과값으로 확인하도록
                String value = getCalResult(i);
                if (Common.checkNumber(value)){
                    completedValue++;
                }
            }

            result = checkCompleted(completedValue);
        }

        return result;
    }

    @Override
    public boolean hasValue() {
        for (String textValue : mCalValueList) {
            if (!textValue.isEmpty()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Skips empty slots and evaluates the rest, so entries may be exception text and do not keep
     * slot positions; getAllValueList keeps positions with "" placeholders.
     */
    @Override
    public List<String> getValueList(String lang) {
        List<String> valueList = new ArrayList<String>();

        for (String formula : mCalValueList) {
            if (!formula.isEmpty()) {
                valueList.add(parseFormula(formula, false));
            }
        }

        return valueList;
    }

    @Override
    public List<String> getAllValueList() {
        List<String> valueList = new ArrayList<String>();

        for (String formula : mCalValueList) {
            if (formula.isEmpty()) {
                valueList.add("");
            } else {
                valueList.add(parseFormula(formula, false));
            }
        }

        return valueList;
    }

    @Override
    public String toString() {
        String properties = "type=cal / " +
                "default unit code=" + getDefaultUnitCode() + " / " +
                "default unit codingScheme=" + getDefaultUnitCodingScheme() + " / " +
                "default unit meaning=" + getDefaultUnitMeaning() + " / " +
                "min=" + getMin() + " / " +
                "max=" + getMax() + " / " +
                "number of values =" + getValueCount() + " / " +
                "values =" + mCalValueList;

        return properties;
    }

    /**
     * Returns null unless the element is an Answer of type cal; missing unit attributes read as ""
     * from getAttribute. Each Value adds one trimmed slot, with "" for an empty one, so slot
     * indexes follow element order.
     */
    public static Answer importAnswer(Element element) {
        Answer answer = null;

        if (element.getNodeName().equals("Answer") && element.getAttribute("type").equals("cal")) {
            String unitCode = element.getAttribute("code");
            String unitCodingScheme = element.getAttribute("codingScheme");
            String unitMeaning = element.getAttribute("meaning");

            answer = new CalAnswer(unitCode, unitCodingScheme, unitMeaning);
            ((CalAnswer) answer).importCommons(element);

            NodeList valueList = element.getElementsByTagName("Value");

            if (valueList != null) {
                for (int i = 0; i < valueList.getLength(); i++) {
                    Element textElement = (Element) valueList.item(i);

                    String textValue = CalAnswer.getFirstLevelTextContent(textElement).trim();

                    if (!StringUtil.isEmpty(textValue)) {
                        ((CalAnswer) answer).mCalValueList.add(textValue);
                    } else {
                        ((CalAnswer) answer).mCalValueList.add("");
                    }
                }
            }
        }

        return answer;
    }


    @Override
    public Element exportAnswer(Element parent) {
        Document doc = parent.getOwnerDocument();

        Element answerElement = doc.createElement("Answer");
        answerElement.setAttribute("type", getType());

        // Unit attributes are written even when empty, matching what importAnswer reads back.
        answerElement.setAttribute("code", mDefaultUnitCode);
        answerElement.setAttribute("codingScheme", mDefaultUnitCodingScheme);
        answerElement.setAttribute("meaning", mDefaultUnitMeaning);

        exportCommons(answerElement);

        parent.appendChild(answerElement);

        // Writes the stored formulas, not computed results, one Value per slot including empty
        // ones, so slot positions survive a round trip.
        for (String calValue : mCalValueList) {
            Element valueElement = doc.createElement("Value");
            if (calValue != null) {
                valueElement.setTextContent(calValue);
            }

            answerElement.appendChild(valueElement);
        }

        return answerElement;
    }
}
