/*
 * Sign-in provider passed together with a flow type to onLoginMethodSelected.
 */
package Model.Enum;

public enum LoginMethod {
    FACEBOOK,
    GOOGLE,
    OTHER
}
