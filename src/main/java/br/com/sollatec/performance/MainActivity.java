/*
 * Starts the Capacitor bridge activity with three native plugins registered, so web code can call
 * them.
 */
package br.com.sollatec.performance;

import android.os.Bundle;

import br.com.sollatec.performance.saude.AtualizadorNativoPlugin;
import br.com.sollatec.performance.saude.CofreNativoPlugin;
import br.com.sollatec.performance.saude.SaudeNativaPlugin;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registra os plugins nativos antes do bridge subir.
        registerPlugin(SaudeNativaPlugin.class);
        registerPlugin(CofreNativoPlugin.class);
        registerPlugin(AtualizadorNativoPlugin.class);
        // Must follow the registerPlugin calls, because super.onCreate builds the bridge from the
        // plugins registered so far.
        super.onCreate(savedInstanceState);
    }
}
