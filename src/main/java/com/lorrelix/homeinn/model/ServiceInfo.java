package com.lorrelix.homeinn.model;

import java.util.List;

// Field names are the keys of the parsed JSON.
public class ServiceInfo {

    public int sn;

    public boolean ls;

    public List<ServiceGroup> ws;

    /**
     * Both nested classes are non-static, so each instance refers to an enclosing ServiceInfo.
     */
    public final class ServiceGroup {
        public List<ServiceSpec> cw;
    }

    public final class ServiceSpec {
        public String w;
        public int sc;
    }
}
