/*
 * Handles topology messages. The constructor registers this service under the TOP_ACTIVE_DATA and
 * TOP_INFO message cases. service() casts its first argument to a GPB message and dispatches on
 * its case: active-data messages switch the TopologyMeta active-topology flag, and info messages
 * push each edge in the list to TopologyMeta. Every path returns null.
 */
package com.zentenia.bpmagent.service;

import ch.qos.logback.classic.Logger;

import com.zentenia.bpmagent.BpmBase;
import com.zentenia.bpmagent.topology.TopologyMeta;
import com.zentenia.bpmcommon.GPB;
import com.zentenia.suji.LogUtil;

import java.util.Iterator;

public class TopologyServiceImple extends Service {

    public TopologyServiceImple(ServiceFactory factory) {
        super(factory);
        // The same instance is stored under both keys, so either message case reaches this
        // service() method.
        factory.regService(GPB.Message.MsgCase.TOP_ACTIVE_DATA, this);
        factory.regService(GPB.Message.MsgCase.TOP_INFO, this);
    }

    /**
     * Field initializers run before the constructor body, so the logger is already set when
     * registration happens.
     */
    private Logger logger = (Logger) BpmBase.instance.getLogger();

    private void traceActiveTopolgyData(boolean enable) {
        TopologyMeta.setEnableActiveTopology(enable);
        logger.info("[Topology] Active Topology. enabled: {}", enable);
    }

    private void updateEdgeInfo(GPB.EdgeInfo edge) {
        TopologyMeta.updateEdgeInfo(edge);
        logger.info("[Topology] Updated edge. key: {}, id: {}", edge.getToNodeKey(), edge.getId());
    }

    @Override
    public Object service(Object... args) {

        // Missing arguments are silently ignored, and only args[0] is read.
        if (args == null || args.length < 1) {
            return null;
        }

        GPB.Message msg;
        try {
            msg = (GPB.Message) args[0];
        } catch (ClassCastException ce) {
            // A wrong argument type is logged with its runtime class name and ignored instead of
            // propagating.
            LogUtil.shouldNotHappen(logger, "Invalid argument. is not GPB message. {}",
                    new Object[] { args[0].getClass().getName() });
            return null;
        }

        switch (msg.getMsgCase()) {
        case TOP_ACTIVE_DATA:
            traceActiveTopolgyData(msg.getTopActiveData());
            return null;
        case TOP_INFO:
            GPB.TopologyInfo tplgInfos = msg.getTopInfo();
            // Edges are applied one at a time in list order, and each update is logged separately;
            // an empty list changes nothing.
            Iterator<GPB.EdgeInfo> ediItor = tplgInfos.getInfoList().iterator();
            while (ediItor.hasNext()) {
                updateEdgeInfo(ediItor.next());
            }
            return null;
        // Any other message case is logged and dropped.
        default:
            logger.info("invalid message type. ignored. {}", msg.getMsgCase());
            return null;
        }
    }

}
