/*
 * JavaScript snippets carried as toString text. One reads the body element's innerHTML; the other
 * calls displayTwoFactorField and setLoginFieldsRequiredProperty(false) and ends with true.
 */
package Model.Enum;

import androidx.annotation.NonNull;

public enum WebJSQueryLiteral {
    BODY_CONTENT_QUERY {
        @NonNull
        @Override
        public String toString() {
            return "document.querySelector('body').innerHTML";
        }
    },
    EXECUTE_2FA_UI_JS {
        @NonNull
        @Override
        public String toString() {
            return "displayTwoFactorField(); setLoginFieldsRequiredProperty(false); true;";
        }
    }
}
