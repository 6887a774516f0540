/*
 * Handles application-group configuration messages. The constructor registers this service for the
 * AGC message case, and service passes each AGC payload to AppGroupHelper.init with this class's
 * logger.
 */
package com.zentenia.bpmagent.service;

import ch.qos.logback.classic.Logger;

import com.zentenia.bpmagent.BpmBase;
import com.zentenia.bpmagent.ag.AppGroupHelper;
import com.zentenia.bpmcommon.GPB;
import com.zentenia.suji.LogUtil;

public class AppGroupServiceImpl extends Service {
	public AppGroupServiceImpl(ServiceFactory factory) {
		super(factory);
		factory.regService(GPB.Message.MsgCase.AGC, this);
	}

	/**
	 * Field initializers run right after super(factory), so the logger is already set when the
	 * constructor registers the service.
	 */
	private Logger logger = (Logger) BpmBase.instance.getLogger();
	

	
	private void updateAppGroup(GPB.AppGroupConfig appGroupConfig) {
		AppGroupHelper.init(logger, appGroupConfig);
	}

	@Override
	public Object service(Object... args) {
		GPB.Message msg;
		
		if(args == null || args.length < 1){
			return null;
		}
		
		// check argument
		try {
			msg = (GPB.Message) args[0];
		} catch (ClassCastException ce) {
			// An argument that is not a GPB.Message is logged and ignored with a null result.
			LogUtil.shouldNotHappen(logger, "Invalid argument. is not GPB message. {}", args[0].getClass().getName());
			return null;
		}

		// check message case
		switch(msg.getMsgCase()){
			case AGC: {
				 GPB.AppGroupConfig appGroupConf = msg.getAgc();
				updateAppGroup(appGroupConf);
				return null;
			}
			default: {
				logger.info("invalid message type. ignored. {}", msg.getMsgCase());
				return null;
			}
		}
	}
}
