/*
 * Receives a login's outcome: a JWT, a confirmation request, a two-factor prompt, or an error.
 */
package listeners;

import Model.Enum.LoginMethod;

public interface LoginFlowListener {
    void onSuccess(String jwtToken);

    void onConfirmationRequired(String msg, LoginMethod methodUsed);

    void onTwoFactorRequired();

    void onError(Error error);
}
