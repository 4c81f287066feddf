/*
 * Holds the string form of a WebJSQueryLiteral, set once by the constructor and returned by
 * getValue.
 */
package Model.Web;

import Model.Enum.WebJSQueryLiteral;

public class JsQueryValue {
    private String value;

    public JsQueryValue(WebJSQueryLiteral literal) {
        this.value = literal.toString();
    }

    public String getValue() {
        return this.value;
    }
}
