/*
 * Hosts the Capacitor bridge, registering the speech plugin before super.onCreate sets the bridge
 * up.
 */
package tech.talvomex.mexicocontrol;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    registerPlugin(MexicoSpeechPlugin.class);
    super.onCreate(savedInstanceState);
  }
}
