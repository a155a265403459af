/*
 * Sends an unknown action through the example host. The test passes when the text returned with
 * the call, plus one poll, holds both the call's callback id and the action name.
 */
package com.norrelix.plugin.example;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PluginStartTest {
    @Test
    public void pluginLoadedFromConfigAnswersACall() throws Exception {
        ExampleHost.Host host = new ExampleHost.Host();
        String[] sent = host.exec("noSuchAction", "[]");
        String results = sent[1] + host.poll(2000);
        assertTrue(results, results.contains(sent[0]) && results.contains("noSuchAction"));
        host.close();
    }
}
