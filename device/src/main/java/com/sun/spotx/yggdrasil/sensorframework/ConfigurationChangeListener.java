/*
 * Callback that receives the name of a changed configuration property.
 */
package com.sun.spotx.yggdrasil.sensorframework;

public interface ConfigurationChangeListener {
    void configurationChanged(String property);
}
