/*
 * On a successful biometric result, enables biometrics on the tracker's account and proceeds;
 * otherwise the base screen handles the result.
 */
package app.screens

import app.screen.BaseScreen
import com.gardafen.members.sdk.GardafenSdk as MembersSdk

class BiometricsController : BaseScreen() {

    companion object {
        var TAG = "BiometricsViewController";
    }


    private fun enableBiometrics() {
        MembersSdk.tracker.getAccount()?.setBiometricsEnabled(true);
        proceed();
    }

    fun handleResult(success: Boolean, code: Int) {
        if(success)
            enableBiometrics()
        else
            super.onBiometricResult(success,code);
    }

    override fun onBiometricResult(success: Boolean, code: Int?) {
        // Throws if code is null, even when success is true.
        handleResult(success,code!!)
    }


}
