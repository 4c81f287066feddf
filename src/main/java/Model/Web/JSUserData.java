/*
 * Gson target for a bridge message: a type string plus a map of string data, with dataType
 * translating the string to an enum.
 */
package Model.Web;

import androidx.annotation.NonNull;

import java.util.HashMap;

public class JSUserData {
    /**
     * Gson fills these fields by reflection, so their names must match the JSON keys "type" and
     * "data".
     */
    String type;
    HashMap<String, String> data;

    /**
     * Compares type case-sensitively with each constant's wire string: "2fa_activation" gives
     * TWO_FA_ACTIVATION, while "User_Data" or an unknown string gives OTHER. A message without a
     * type field leaves it null, and equals then throws NullPointerException.
     */
    UserDataType dataType(){
        if (type.equals(UserDataType.USER_DATA.toString())){
            return UserDataType.USER_DATA;
        } else if (type.equals(UserDataType.ASK_REVIEW.toString())) {
            return UserDataType.ASK_REVIEW;
        } else if (type.equals(UserDataType.NATIVE_SHARE.toString())) {
            return UserDataType.NATIVE_SHARE;
        } else if (type.equals(UserDataType.LOGIN_GOOGLE.toString())) {
            return UserDataType.LOGIN_GOOGLE;
        } else if (type.equals(UserDataType.LOGIN_FACEBOOK.toString())) {
            return UserDataType.LOGIN_FACEBOOK;
        } else if (type.equals(UserDataType.TWO_FA_ACTIVATION.toString())) {
            return UserDataType.TWO_FA_ACTIVATION;
        } else if (type.equals(UserDataType.CONSENT.toString())) {
            return UserDataType.CONSENT;
        }

        return UserDataType.OTHER;
    }

    /**
     * Each constant's toString is the string the page sends. OTHER's "other" is never compared and
     * only serves as the fallback.
     */
    enum UserDataType {
        USER_DATA {
            @NonNull
            @Override
            public String toString() {
                return "user_data";
            }
        },
        CONSENT {
            @NonNull
            @Override
            public String toString() {
                return "consent";
            }
        },
        ASK_REVIEW {
            @NonNull
            @Override
            public String toString() {
                return "ask_review";
            }
        },
        NATIVE_SHARE {
            @NonNull
            @Override
            public String toString() {
                return "native_share";
            }
        },
        LOGIN_GOOGLE {
            @NonNull
            @Override
            public String toString() {
                return "login_google";
            }
        },
        LOGIN_FACEBOOK {
            @NonNull
            @Override
            public String toString() {
                return "login_facebook";
            }
        },
        OTHER {
            @NonNull
            @Override
            public String toString() {
                return "other";
            }
        },
        TWO_FA_ACTIVATION {
            @NonNull
            @Override
            public String toString() {
                return "2fa_activation";
            }
        }
    }
}
