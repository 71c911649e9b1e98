/*
 * Maps each of two remote endpoints, the controller and Elasticsearch, to a display label and to
 * the agent property keys for host, port, secure flag, relay and relay port. Code that builds a
 * transport can then read either endpoint's settings through one set of methods.
 * ControllerConfiguration passes PORTAL and ELASTIC_SEARCH to createTransportFromProperties for
 * this.
 */
package oceanic.configuration;

import static oceanic.properties.AgentProperty.*;

import oceanic.properties.AgentProperty;

/**
 * A new constant must implement all six abstract methods, since the enum declares them abstract.
 */
public enum EndpointProperties {

    /**
     * Uses the same CONTROLLER_* keys that portal mode in ControllerConfiguration reads directly.
     */
    PORTAL {
        @Override
        public String label() {
            return "Controller";
        }

        @Override
        public AgentProperty host() {
            return CONTROLLER_HOST;
        }

        @Override
        public AgentProperty port() {
            return CONTROLLER_PORT;
        }

        @Override
        public AgentProperty secure() {
            return CONTROLLER_SECURE;
        }

        @Override
        public AgentProperty relay() {
            return CONTROLLER_RELAY;
        }

        @Override
        public AgentProperty relayPort() {
            return CONTROLLER_RELAY_PORT;
        }
    },

    ELASTIC_SEARCH {
        @Override
        public String label() {
            return "Elasticsearch";
        }

        @Override
        public AgentProperty host() {
            return ELASTICSEARCH_HOST;
        }

        @Override
        public AgentProperty port() {
            return ELASTICSEARCH_PORT;
        }

        @Override
        public AgentProperty secure() {
            return ELASTICSEARCH_SECURE;
        }

        @Override
        public AgentProperty relay() {
            return ELASTICSEARCH_RELAY;
        }

        @Override
        public AgentProperty relayPort() {
            return ELASTICSEARCH_RELAY_PORT;
        }
    };

    public abstract String label();
    public abstract AgentProperty host();
    public abstract AgentProperty port();
    public abstract AgentProperty secure();
    public abstract AgentProperty relay();
    public abstract AgentProperty relayPort();
}
