/*
 * Holds one shared registry of services keyed by arbitrary objects. The private constructor
 * creates the service objects and hands each this factory, so each can register itself through
 * regService while the singleton is built, and callers then find a service with getService.
 */
package com.zentenia.bpmagent.service;

import com.zentenia.java.util.HashMap;

public class ServiceFactory {

    private static ServiceFactory factory = new ServiceFactory();

    private HashMap<Object, Service> svcMap = new HashMap<Object, Service>();

    public static ServiceFactory getFactory() {
        return factory;
    }

    private ServiceFactory() {
        new ConfigServiceImpl(this);
        new RealTimeServiceImpl(this);
        new AppGroupServiceImpl(this);
        new TopologyServiceImple(this);
    }

    public void regService(Object key, Service svc) {
        svcMap.put(key, svc);
    }

    public Service getService(Object svcKey) {
        return svcMap.get(svcKey);
    }

}
