/*
 * Shows the communications layout under its title. Its ServerCallback method ignores every result,
 * so responses delivered here have no effect.
 */
package fendevia.dorsatia.es.relojlaboral;

import android.os.Bundle;

public class Comunicaciones
        extends BaseActivity implements ServerCallback
{


    @Override protected void onCreate (Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comunicaciones);
        setTitle(R.string.title_fragment_comunicaciones);
    }

    @Override public void onProcessFinish(String result, boolean error, String msgerr,
                                  String tag)
    {
    }

}
