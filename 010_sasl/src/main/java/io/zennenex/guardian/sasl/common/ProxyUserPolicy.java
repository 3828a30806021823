package io.zennenex.guardian.sasl.common;

import java.util.LinkedList;
import java.util.List;

/**
 * A list holds all proxy user policies. User should support a policy like:
 *     jdoe hadoopServer1.example.com ALL(groups)
 *
 * If there is no policy for a user, this user cannot impersonate others.
 */
public class ProxyUserPolicy {
    private List<Policy> policies = new LinkedList<>();

    public static class Policy {
        private String user;
        private String hosts;
        private String groups;

        Policy(String user, String hosts, String groups) {
            this.user = user;
            this.hosts = hosts;
            this.groups = groups;
        }

        public String getUser() {
            return user;
        }

        public String getHosts() {
            return hosts;
        }

        public String getGroups() {
            return groups;
        }
    }

    public ProxyUserPolicy addPolicy(String user, String hosts, String groups) {
        policies.add(new Policy(user, hosts, groups));
        return this;
    }

    public List<Policy> getPolicies() {
        return policies;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (Policy p : policies) {
            sb.append("(")
              .append(p.getUser())
              .append(":")
              .append(p.getHosts())
              .append(":")
              .append(p.getGroups())
              .append(")");
        }
        return sb.toString();
    }
}
