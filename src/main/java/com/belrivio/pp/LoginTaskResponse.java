/*
 * Callback pair through which InfaValidateLoginTask reports a validated account or an error
 * message.
 */
package com.belrivio.pp;

public interface LoginTaskResponse {

    public void onLoginSuccess(InfaMUDBHelper.UserModel userModel);
    public void onLoginFailed(String error);
}
