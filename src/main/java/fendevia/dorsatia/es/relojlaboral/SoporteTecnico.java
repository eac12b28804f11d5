/*
 * Supplies the support screen inherited from SoporteActivity with the shared CommonUtils.appConfig
 * value.
 */
package fendevia.dorsatia.es.relojlaboral;

import es.dorsatia.android_ayuda.SoporteActivity;

public class SoporteTecnico extends SoporteActivity {
    @Override
    public String getAppConfig() {
        return CommonUtils.appConfig;
    }

}
