/*
 * Stand-in for the camerafragment library's configuration (not served by any registry): the
 * stand-in camera has one lens, so the choice is only kept.
 */
package com.github.florent37.camerafragment.configuration;

public class Configuration {
    private int camera;

    public static class Builder {
        private final Configuration configuration = new Configuration();

        public Builder setCamera(int camera) {
            configuration.camera = camera;
            return this;
        }

        public Configuration build() {
            return configuration;
        }
    }
}
