/*
 * Single callback that receives the chosen LoginMethod together with its FlowType.
 */
package listeners;

import Model.Enum.LoginMethod;
import Model.FlowType;

public interface LifecycleListener {
    void onLoginMethodSelected(LoginMethod method, FlowType flowType);
}
