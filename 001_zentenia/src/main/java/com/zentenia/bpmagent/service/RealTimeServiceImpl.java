/*
 * Answers real-time requests from a manager. The constructor registers this single object with the
 * factory for each supported message case. service() then treats its first argument as a protobuf
 * Message, switches on the message case, and returns a Message builder holding the matching
 * response. Most private helpers gather one kind of runtime data by reading SujiMain or delegating
 * to shared singleton meters: properties, classes, modules, files, sockets, threads, collections,
 * transactions and JDBC connections. A few helpers act instead of read: they arm stack-trace
 * capture, reset marks, force GC, control a transaction's thread or forward issues. Every response
 * except the empty reply carries the request's reqId.
 */
package com.zentenia.bpmagent.service;

import ch.qos.logback.classic.Logger;

import com.zentenia.bpmagent.Bpm;
import com.zentenia.bpmagent.BpmBase;
import com.zentenia.bpmagent.IdGen;
import com.zentenia.bpmagent.PerfValueCollector;
import com.zentenia.bpmagent.ResourceMeter.ResouceNotFoundException;
import com.zentenia.bpmagent.collection.CollectionObjMeter;
import com.zentenia.bpmagent.dump.Dump;
import com.zentenia.bpmagent.dump.Dump.DumpInfo;
import com.zentenia.bpmagent.dump.Dump.SysPropDump;
import com.zentenia.bpmagent.file.FileResMeter;
import com.zentenia.bpmagent.jd.JavaDecompiler;
import com.zentenia.bpmagent.jdbc.DriverConnResMeter;
import com.zentenia.bpmagent.socket.SocketResMeter;
import com.zentenia.bpmagent.system.SystemHelper;
import com.zentenia.bpmagent.thread.ThreadHelper;
import com.zentenia.bpmagent.thread.ThreadMeter;
import com.zentenia.bpmcommon.GPB;
import com.zentenia.bpmcommon.GPB.EmptyMessage;
import com.zentenia.bpmcommon.GPB.Issue;
import com.zentenia.bpmcommon.GPB.Message;
import com.zentenia.bpmcommon.GPB.Message.MsgCase;
import com.zentenia.bpmcommon.GPB.ReqClassMethods;
import com.zentenia.bpmcommon.GPB.ReqControlTr;
import com.zentenia.bpmcommon.GPB.ReqM2ACollStackTrace;
import com.zentenia.bpmcommon.GPB.ReqM2ASocketStackTrace;
import com.zentenia.bpmcommon.GPB.ReqM2ASource;
import com.zentenia.bpmcommon.GPB.ReqM2AThreadStackTrace;
import com.zentenia.bpmcommon.GPB.ReqManagerIssue;
import com.zentenia.bpmcommon.GPB.ReqModuleEntries;
import com.zentenia.bpmcommon.GPB.ReqTopActiveTr;
import com.zentenia.bpmcommon.GPB.ResActiveTr;
import com.zentenia.bpmcommon.GPB.ResClassMethods;
import com.zentenia.bpmcommon.GPB.ResClasses;
import com.zentenia.bpmcommon.GPB.ResColl;
import com.zentenia.bpmcommon.GPB.ResControlTr;
import com.zentenia.bpmcommon.GPB.ResDump;
import com.zentenia.bpmcommon.GPB.ResEnvVar;
import com.zentenia.bpmcommon.GPB.ResEnvVarInfo;
import com.zentenia.bpmcommon.GPB.ResFile;
import com.zentenia.bpmcommon.GPB.ResJdbcConnInfoList;
import com.zentenia.bpmcommon.GPB.ResLoadedClass;
import com.zentenia.bpmcommon.GPB.ResLoadedClassInfo;
import com.zentenia.bpmcommon.GPB.ResLoadedModules;
import com.zentenia.bpmcommon.GPB.ResModuleEntries;
import com.zentenia.bpmcommon.GPB.ResOk;
import com.zentenia.bpmcommon.GPB.ResResourceInfo;
import com.zentenia.bpmcommon.GPB.ResSocket;
import com.zentenia.bpmcommon.GPB.ResSource;
import com.zentenia.bpmcommon.GPB.ResStackTraceInfo;
import com.zentenia.bpmcommon.GPB.ResThread;
import com.zentenia.bpmcommon.GPB.ResUserProfiling;
import com.zentenia.bpmcommon.GPB.TrControl;
import com.zentenia.bpmcommon.GPB.UserProfilingMethod;
import com.zentenia.bpmcommon.Util;
import com.zentenia.bpmcommon.jar.JarFile;
import com.zentenia.bpmcommon.jar.JarFile.JarEntryElement;
import com.zentenia.bpmcommon.util.FileUtil;
import com.zentenia.bpmcommon.util.StringUtil;
import com.zentenia.suji.Config;
import com.zentenia.suji.LogUtil;
import com.zentenia.suji.SujiMain;
import com.zentenia.suji.SujiUtil;
import com.zentenia.suji.clazz.ClassInfo;
import com.zentenia.suji.clazz.MethodInfo;
import com.zentenia.suji.clazz.ResourceInfo;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Iterator;
import java.util.List;
import java.util.Map.Entry;

public class RealTimeServiceImpl extends Service {

	/**
	 * Taken from the BpmBase singleton when the object is built and cast to the logback Logger
	 * type.
	 */
	private Logger logger = (Logger) BpmBase.instance.getLogger();
	/**
	 * Shared id generator from the Bpm singleton; onManagerIssue takes a fresh id from it for
	 * every issue it forwards.
	 */
	private IdGen issueIdGen = Bpm.instance.ig2;
	
	/**
	 * Registers this instance for the 25 cases that service() switches on, so this list and the
	 * switch must stay in step. A case registered here without a branch there falls through to the
	 * error log and returns null.
	 */
	public RealTimeServiceImpl( ServiceFactory factory )
	{
		super( factory );

		factory.regService( MsgCase.EMPTY, this );
		factory.regService( MsgCase.REQ_ENV_VAR, this );
		factory.regService( MsgCase.REQ_LOADED_CLASS, this );
		factory.regService( MsgCase.REQ_LOADED_MODULES, this );
		factory.regService( MsgCase.REQ_MODULE_ENTRIES, this );
		factory.regService( MsgCase.REQ_FILE, this );
		factory.regService( MsgCase.REQ_SOCKET, this );
		factory.regService( MsgCase.REQ_SOCKET_ST, this );
		factory.regService( MsgCase.REQ_THREAD, this );
		factory.regService( MsgCase.REQ_THREAD_ST, this );
		factory.regService( MsgCase.REQ_THREAD_RD, this );
		factory.regService( MsgCase.REQ_COLL, this );
		factory.regService( MsgCase.REQ_COLL_ST, this );
		factory.regService( MsgCase.REQ_COLL_RD, this );
		factory.regService( MsgCase.REQ_ACTIVE_TR, this );
		factory.regService( MsgCase.REQ_TOP_ACTIVE_TR, this );
		factory.regService( MsgCase.REQ_COLL_GC, this );
		factory.regService( MsgCase.REQ_NEW_DUMP, this );
		factory.regService( MsgCase.REQ_CONTROL_TR, this );
		factory.regService( MsgCase.REQ_JDBC_CONN, this );
		factory.regService( MsgCase.REQ_CLASSES, this );
		factory.regService( MsgCase.REQ_CLASS_METHODS, this );
		factory.regService( MsgCase.REQ_SOURCE, this );
		factory.regService( MsgCase.REQ_USER_PROFILING, this );
		factory.regService( MsgCase.REQ_MANAGER_ISSUE, this );
	}
	
	/**
	 * Copies each system property from SystemHelper into the response as a name/value pair. Null
	 * entries are skipped, and values go through StringUtil.getString before they are set.
	 */
	private ResEnvVar.Builder getSysProperties()
	{
		Iterator<Entry<String, String>> propItor = SystemHelper.getHelper().getSysProperties().entrySet().iterator();
		Entry<String, String> propEntry;

		ResEnvVar.Builder builder = ResEnvVar.newBuilder();
		
		while( propItor.hasNext() )
		{
			propEntry = propItor.next();
			if( propEntry == null )
				continue;
			
			builder.addInfo( ResEnvVarInfo.newBuilder()
					.setName( propEntry.getKey() )
					.setValue( StringUtil.getString( propEntry.getValue() ) ) );
		}
		
		return builder;
	}

	/**
	 * Performs the same walk as getSysProperties but fills a Dump section, which genSvcDump then
	 * turns into text for the service dump.
	 */
	private Dump getSysPropertiesDump()
	{
		Iterator<Entry<String, String>> propItor = SystemHelper.getHelper().getSysProperties().entrySet().iterator();
		Entry<String, String> propEntry;

		Dump propDump = new Dump( "SYSTEM PROPERTIES DUMP" );
		
		while( propItor.hasNext() )
		{
			propEntry = propItor.next();
			if( propEntry == null )
				continue;
			
			propDump.add( 
					new SysPropDump( propEntry.getKey(), StringUtil.getString( propEntry.getValue() ) ) );
		}
		
		return propDump;
	}

	/**
	 * Describes every class SujiMain reports as loaded: its external name, direct superclass,
	 * class loader name and direct interfaces. The superclass and loader fall back to the
	 * empty-string default passed to StringUtil.getString.
	 */
	private ResLoadedClass.Builder getLoadedClasses()
	{
		int idx = -1;
		int ifIdx;

		ResLoadedClass.Builder builder = ResLoadedClass.newBuilder();
		ResLoadedClassInfo.Builder iBuilder;
		ClassInfo[] infos = SujiMain.instance.getLoadedClassInfos();

		// Pre-incrementing from -1 visits indices 0 to length-1, so an empty array yields a
		// response with no entries.
		while( ++idx < infos.length )
		{
			iBuilder = ResLoadedClassInfo.newBuilder()
					.setClassname( SujiUtil.toClassName( infos[idx].name ) )
					.setSuperclassName( StringUtil.getString( SujiUtil.toClassName( infos[idx].getDirectSuperClass() ), "") )
					.setClassLoader( StringUtil.getString( infos[idx].getClassLoaderName(), "" ) );

			// A null interface array adds no interfaces; otherwise each internal name is converted
			// with toClassName.
			String[] ifs = infos[idx].getDirectInterface();
			if( ifs != null )
			{
				ifIdx = -1;
				while( ++ifIdx < ifs.length )
				{
					iBuilder.addIfc( SujiUtil.toClassName( ifs[ifIdx] ) );
				}
			}
			
			builder.addInfo( iBuilder );
		}
		return builder;
	}

    /**
     * Builds one ResResourceInfo per loaded module, copying name, type, modification time and size
     * directly from SujiMain's ResourceInfo.
     */
    private ResLoadedModules.Builder getLoadedModules()
	{
		int idx = -1;

		ResLoadedModules.Builder builder = ResLoadedModules.newBuilder();
		ResourceInfo[] infos = SujiMain.instance.getLoadedModuleInfos();
		ResourceInfo info;

	    GPB.ResResourceInfo.Builder iBuilder;

        while( ++idx < infos.length )
		{
            info = infos[idx];

            iBuilder = ResResourceInfo.newBuilder()
				.setName( info.name )
				.setType( info.type )
				.setModifiedAt( info.modifiedAt )
				.setSize( info.size ) ;

            builder.addModule( iBuilder );
		}
		
		return builder;
	}

    /**
     * Lists the contents of the path named in the request. A jar file yields its non-directory
     * entries, and a directory yields the files FileUtil.getFileList returns. A missing path, or a
     * regular file without the .jar suffix, gives an empty response. An IOException is logged, and
     * the response keeps whatever entries were added before the failure.
     */
    private ResModuleEntries.Builder getModuleEntries( File file )
	{
		ResModuleEntries.Builder builder = ResModuleEntries.newBuilder();
		
		if( !file.exists() )
		    return builder;
		
		if( file.isFile() )
		{
		    // The suffix test is case-sensitive, so a name ending in .JAR gets an empty response.
		    if( !file.getName().endsWith( ".jar" ) )
		        return builder;
		    
		    JarFile jar;
		    jar = null;
			
		    try
		    {
                jar = new JarFile( file );

                JarEntryElement[] entries = jar.getEntryList();
        		
                if( entries != null && entries.length > 0 )
        		{
        			String name;
        
        			GPB.ResResourceInfo.Builder iBuilder;
        			for( JarEntryElement entry : entries )
        			{
        
        				name = entry.getName();
        				// Jar entry names ending in a slash denote directories and are skipped.
        				if( name.endsWith( "/" ) )
        					continue;
        
        				// The size field is an int, so the long entry size is narrowed with a
        				// cast.
        				iBuilder = ResResourceInfo.newBuilder()
        						.setName( name )
        						.setModifiedAt( entry.getModified() )
        						.setSize( (int) entry.getSize() );
        
        				// The type is the extension lower-cased; when FileUtil.getExtension
        				// returns null, the type field stays unset.
        				String ext = FileUtil.getExtension( new File( entry.getName() ) );
        				if( ext != null )
        				    iBuilder.setType( ext.toLowerCase() );
        				builder.addEntries( iBuilder );
        			}
        		}
		    }
		    catch ( IOException e )
		    {
		        logger.error( "Unable to get library information. {}" + e.getMessage(), e );
		        return builder;
		    }
		}
		else
		{
            List<File> rsList;

		    try
            {
                // Directory results use absolute paths, whereas jar results keep their in-archive
                // entry names.
                rsList = FileUtil.getFileList( file );
                if( rsList != null )
                {
                    for( Iterator<File> rsItor = rsList.iterator(); rsItor.hasNext(); )
                    {
                        File rs = rsItor.next();
                        
                        ResResourceInfo.Builder iBuilder = ResResourceInfo.newBuilder()
                                .setName( rs.getAbsolutePath() )
                                .setModifiedAt( rs.lastModified() )
                                .setSize( (int)rs.length() );
                        
                        String ext = FileUtil.getExtension( rs );
                        if( ext != null )
                            iBuilder.setType( ext.toLowerCase() );
                        builder.addEntries( iBuilder );
                    }
                }
            }
            catch( IOException e )
            {
                logger.error( "Unable to get directory information. {}" + e.getMessage(), e );
            }
		}
		return builder;
	}

	
	/**
	 * Returns the file meter's list of open file streams exactly as that meter builds it.
	 */
	private ResFile.Builder getActFileStreams()
	{
		return FileResMeter.instance.getFileObjDataList();
	}

	/**
	 * Returns the socket meter's list of active sockets exactly as that meter builds it.
	 */
	private ResSocket.Builder getActSockets()
	{
		return SocketResMeter.instance.getSocketObjDataList();
	}
	
	/**
	 * Asks the socket meter to capture the access stack for socket id. An unknown id is only
	 * logged as a warning and still answers ok=true. Any other exception answers ok=false.
	 */
	private ResOk.Builder setSocketStack( long id )
	{
		ResOk.Builder res = ResOk.newBuilder();
		try
		{
			SocketResMeter.instance.setAccessStackTrace( id );
		}
		catch( ResouceNotFoundException e )
		{
			logger.warn( "[RT-SVC] {}", e.getMessage() );
		}
		catch( Exception e )
		{
			logger.error( "[RT-SVC] error: {}", e.getMessage() );
			return res.setOk( false );
		}
		return res.setOk( true );
	}

	private ResThread.Builder getThreads()
	{
		return ThreadMeter.instance.getThreadDataList();
	}

	/**
	 * Delegates to ThreadMeter for the stack of the thread with the given id.
	 */
	private ResStackTraceInfo.Builder getThreadStack( long id )
	{
		return ThreadMeter.instance.getThreadStackData( id );
	}

	/**
	 * The ok flag is whatever ThreadMeter.resetMarkCpuTimeSize returns; REQ_THREAD_RD is routed
	 * here.
	 */
	private ResOk.Builder resetThreadDeltaCpu()
	{
		return ResOk.newBuilder().setOk( ThreadMeter.instance.resetMarkCpuTimeSize() );
	}

	private ResColl.Builder getBigCollObjects()
	{
		return CollectionObjMeter.instance.getCollObjDataList();
	}

	/**
	 * Mirrors setSocketStack for collection objects. ResouceNotFoundException still gives ok=true,
	 * and any other exception gives ok=false.
	 */
	private ResOk.Builder setCollStack( long id )
	{
		ResOk.Builder res = ResOk.newBuilder();
		try
		{
			CollectionObjMeter.instance.setCollectionStackTrace( id );
		}
		catch( ResouceNotFoundException e )
		{
			logger.warn( "[RT-SVC] {}", e.getMessage() );
		}
		catch( Exception e )
		{
			logger.error( "[RT-SVC] error: {}", e.getMessage() );
			return res.setOk( false );
		}
		return res.setOk( true );
	}

	/**
	 * The ok flag is whatever CollectionObjMeter.resetMarkSize returns; REQ_COLL_RD is routed
	 * here.
	 */
	private ResOk.Builder resetCollDeltaSize()
	{
		return ResOk.newBuilder().setOk( CollectionObjMeter.instance.resetMarkSize() );
	}

	/**
	 * Lists class names from the same source as getLoadedClasses but filters out destroyed
	 * classes, interfaces, boot classes and internal classes. The result is therefore a subset of
	 * that list.
	 */
	private ResClasses.Builder getClassNames()
	{
		ResClasses.Builder builder = ResClasses.newBuilder();
		ClassInfo[] infos = SujiMain.instance.getLoadedClassInfos();
		int idx = -1;
		while( ++idx < infos.length )
		{
			if( infos[idx].isDestroyed() 
					|| infos[idx].isInterface 
					|| infos[idx].isBootClass() 
					|| infos[idx].isInternalClass() )
				continue;
			
			builder.addClassName( SujiUtil.toClassName( infos[idx].name ) );
		}
		
		return builder;
	}

	/**
	 * Converts the external class name to internal form for the lookup. It lists the internal
	 * signatures of declared methods that are neither native nor abstract. An unknown class or an
	 * interface gives an empty list.
	 */
	private ResClassMethods.Builder getClassMethods( String className )
	{
		ResClassMethods.Builder builder = ResClassMethods.newBuilder();
		ClassInfo info = SujiMain.instance.getClassInfo( SujiUtil.toInternalName( className ) );
		
		if( info == null || info.isInterface )
			return builder;
		
		Method[] methods = info.getDeclaredMethods();
		
		if( methods != null )
		{
			for( Method method : methods )
			{
			    int modifier = method.getModifiers();
			    // Native and abstract methods have no body in the class file, so they are left out
			    // together with methods carrying the interface modifier bit.
			    if ( Modifier.isNative( modifier ) 
			            || Modifier.isAbstract( modifier ) 
			            || Modifier.isInterface( modifier ) )
			        continue;
			        
				builder.addMethodName( SujiUtil.getInternalSignature( method ) );
			}
		}
		
		return builder;
	}

	private ResSource.Builder getClassSource( String fullClassName )
	{
		ResSource.Builder builder = ResSource.newBuilder();
		
		// If Util.JVM.getVersionNo throws, jvmVersion stays 0 and the check below refuses the
		// request as unsupported.
		int jvmVersion = 0;
        try
        {
            jvmVersion = Util.JVM.getVersionNo();
        }
        catch ( Exception e )
        {
            
        }
        
        if( jvmVersion <= 5 )
        {
            logger.error( "[RT-SVC][decompile] This jvm is not supported. 1.5 or higher is required. This jvm version is {}"
            		, jvmVersion );
            return builder.setSource( "<Unsupported>" );
        }
		
		// The lookup uses the internal form of the name, as getClassMethods does.
		ClassInfo info = SujiMain.instance.getClassInfo( SujiUtil.toInternalName( fullClassName ) );
        
        if( info == null )
        	return builder.setSource( "<Unknown>" );

        ClassLoader loader = info.getLoader();
        
        logger.info( "[RT-SVC][decompile] jvm version: {}, class: {}", jvmVersion, info );
        
        try
        {
            String source = null;
            
            /*
             * On JVM 8 or higher jd-core is tried first.
             * jd-cli is used when no source was produced.
             */
            if( jvmVersion >= 8 )
            {
                logger.debug( "[RT-SVC][decompile] mode: jd-core, class: {}", info );
                // A Throwable here is logged and swallowed so the fallback below still runs. On
                // JVM 6 or 7 this branch is skipped and only the fallback is tried.
                try
                {
                    source = JavaDecompiler.getJADSource( loader, SujiUtil.toInternalName( fullClassName ) );
                }
                catch ( Throwable t )
                {
                    logger.error( "[RT-SVC][decompile] failed. error: {}, class: {}", t.getMessage(), info ); 
                }
            }
            
            if( source == null )
            {
                // The fallback is given a work directory named clazz under Config.repoDir,
                // resolved to an absolute path.
                String workDir 
                    = new File( Config.repoDir ).getAbsolutePath().concat( "/clazz" );
                
                logger.debug( "[RT-SVC][decompile] mode: jd-cli, class: {}", info );    
                source = JavaDecompiler.getCLISource( loader, SujiUtil.toInternalName( fullClassName ), workDir );
            }
            
            if( source != null )
        	{
                logger.debug( "[RT-SVC][decompile] completed. class: {}",  info );
                // The full source text is logged only at trace level.
                logger.trace( "[RT-SVC][decompile] class: {}, source: [{}]", info, source );
        		return builder.setSource( source );
        	}
            else
            	return builder.setSource( "<Unknown>" );
        }
        catch ( Throwable t )
        {
            logger.error( "[RT-SVC][decompile] failed. error: {}, class: {}", t.getMessage(), info );
            return builder.setSource( "<Unsupported>" );
        }
	}

	/**
	 * Returns true when any bit of check is set in modifier. For example, modifier 0x0009 (public
	 * static) with check 0x0008 gives true.
	 */
	public boolean checkModifier( int modifier, int check )
	{
		return ( modifier & check ) != 0; 
	}
	
	/**
	 * Walks every loaded class and reports each method returned by getTracedMethods. Each entry
	 * carries its class, loader, signature, option flags and stack-trace state.
	 */
	private ResUserProfiling.Builder getUserProfilingClasses() {
		ResUserProfiling.Builder resUserProf = ResUserProfiling.newBuilder();
    ClassInfo[] infos = SujiMain.instance.getLoadedClassInfos();
    for(ClassInfo classInfo: infos) {
      MethodInfo[] userProfilingMethods = classInfo.getTracedMethods();
      // A null array means the class has no traced methods and contributes nothing.
      if (userProfilingMethods != null) {
        for(MethodInfo method: userProfilingMethods) {
	        // transform option flags: 2 profiling, 4 transaction start, 1 stack trace
	        boolean profiling = method.isTransformOption((byte) 2);
	        boolean canStartTrns = method.isTransformOption((byte) 4);
	        boolean stackTrace = method.isTransformOption((byte) 1);
	        UserProfilingMethod.Builder profMethod =
	        				UserProfilingMethod.newBuilder()
	        					.setClassName(SujiUtil.toClassName( classInfo.name ))
	        					.setClassLoader( StringUtil.getString( classInfo.getClassLoaderName(), "" ) )
      						.setMethodName( method.getSignature() )
      						.setProfiling(profiling)
      						.setCanStartTransaction(canStartTrns)
      						.setStackTrace(stackTrace);
        	
        	// requested mirrors isCheckTrace, and collected is true only when getStackTime is
        	// positive. The stack text is set only when non-null, because protobuf string setters
        	// throw on null.
        	ResStackTraceInfo.Builder stackInfo = ResStackTraceInfo.newBuilder();
        	stackInfo.setRequested(method.isCheckTrace());
      		stackInfo.setCollected(method.getStackTime() > 0);
      		stackInfo.setStacktraceAt(method.getStackTime());
        	if(method.getStack() != null)
        		stackInfo.setStacktrace(method.getStack());
        	profMethod.setStackInfo(stackInfo);
        	
        	resUserProf.addProfilingMethods(profMethod);
        }
      }
    }
    
    return resUserProf;
	}

	/**
	 * Joins the sections into one text report in a fixed order. The order is general info, system
	 * properties, performance values and active transactions, then the thread, socket, file and
	 * collection meter dumps.
	 */
	private ResDump.Builder genSvcDump()
	{
		StringBuilder builder = new StringBuilder();
		
		builder.append( new Dump( "INFO" ).add( new DumpInfo() ).toString()  );
		builder.append( this.getSysPropertiesDump().toString() );
		builder.append( PerfValueCollector.getDump().toString() );
		builder.append( Bpm.instance.getActTransactionDump().toString() );
		builder.append( ThreadMeter.instance.getDump().toString() );
		builder.append( SocketResMeter.instance.getDump().toString() );
		builder.append( FileResMeter.instance.getDump().toString() );
		builder.append( CollectionObjMeter.instance.getDump().toString() );
		
		return ResDump.newBuilder().setText( builder.toString() );  
	}
	
	private ResActiveTr.Builder getActTransactions()
	{
		return Bpm.instance.getActTransactionData();
	}

	/**
	 * Overload used for REQ_TOP_ACTIVE_TR; it passes the request's edge list unchanged to
	 * Bpm.getActTransactionData.
	 */
	private ResActiveTr.Builder getActTransactions( ReqTopActiveTr req )
	{
		return Bpm.instance.getActTransactionData( req.getEdgeList() );
	}

	private ResJdbcConnInfoList.Builder getJdbcConnections()
	{
		return DriverConnResMeter.instance.getDriverConnDataList();
	}
   
	/**
	 * Applies a control action to the thread running transaction trId. If Bpm no longer has a
	 * thread for it, the answer is ok=false with noSuchActiveTr=true. Otherwise noSuchActiveTr is
	 * false and ok is the ThreadHelper result.
	 */
	@SuppressWarnings( "deprecation" )
	private ResControlTr.Builder ctrlTrnsaction( long trId, TrControl type, int mode )
	{
		Thread thread;
		boolean ok;
		
		thread = Bpm.instance.getActTransactionThread( trId );
		if( thread == null )
		{
			logger.warn( "transaction has already been completed. id:{}", trId );
			return ResControlTr.newBuilder().setOk( false ).setNoSuchActiveTr( true );
		}

		switch( type )
		{
			case trSetPriority:
				// mode 0 maps to MIN_PRIORITY, 1 to NORM_PRIORITY and 2 to MAX_PRIORITY. Any other
				// value, such as 3, gives ok=false without touching the thread.
				if( mode == 0 )
					ok = ThreadHelper.setPriority( logger, thread.getId(), java.lang.Thread.MIN_PRIORITY );
				else if( mode == 1 )
					ok = ThreadHelper.setPriority( logger, thread.getId(), java.lang.Thread.NORM_PRIORITY );
				else if( mode == 2 )
					ok = ThreadHelper.setPriority( logger, thread.getId(), java.lang.Thread.MAX_PRIORITY );
				else
					ok = false;
				
				break;
			case trInterrupt:
				ok = ThreadHelper.interrupt( logger, thread.getId() );
				break;
			case trStop:
				ok = ThreadHelper.stop( logger, thread.getId() );
				break;
			// Any other TrControl value gives ok=false.
			default:
				ok = false;
		}
		
		return ResControlTr.newBuilder().setOk( ok ).setNoSuchActiveTr( false );
	}

	/**
	 * Forwards each issue to Bpm.onIssue as a copy whose id is replaced by a new one from
	 * issueIdGen. An exception stops the loop and answers ok=false, and issues before the failing
	 * one have already been forwarded.
	 */
	private GPB.ResOk.Builder onManagerIssue( List<Issue> list )
	{
		try
		{
			Iterator<Issue> itor = list.iterator();
			while ( itor.hasNext() )
			{
				Issue mIssue = itor.next();
				
				logger.debug( "[RT-SVC] On manager issue. type: {}, msg: {}",  mIssue.getType(), mIssue.getMsg() );
				Bpm.instance.onIssue( Issue.newBuilder( mIssue ).setId( this.issueIdGen.newId() ) );
			}
			
			return ResOk.newBuilder().setOk( true );
		}
		catch (Exception e)
		{
			logger.error( "[RT-SVC] Manager issue processing failed. error: {}" , e.getMessage() );
			return ResOk.newBuilder().setOk( false );
		}
	}

	/**
	 * Answers ok=true once SystemHelper.forcedGC returns; an exception from it propagates out of
	 * service().
	 */
	private ResOk.Builder forcedGC()
	{
		SystemHelper.forcedGC();
		return ResOk.newBuilder().setOk( true );
	}

	/**
	 * Expects the Message in args[0] and ignores further arguments. It returns null for null or
	 * empty args, for a first argument that is not a Message, and for a message case without a
	 * branch below.
	 */
	@Override
	public Object service( Object... args )
	{
		logger.info( "[RT-SVC] Service called." );

		if( args == null || args.length < 1 )
			return null;
		
		Message msg;
		
		try
		{
			// A wrong argument type is caught as ClassCastException and reported through
			// LogUtil.shouldNotHappen.
			msg = (Message)args[0];
		}
		catch( ClassCastException ce )
		{
			LogUtil.shouldNotHappen( logger, "[RT-SVC] Invalid argument. is not GPB message. {}", new Object[] { args[0].getClass().getName() } );
			return null;
		}
		
		logger.info( "[RT-SVC] Service called. type: {}", msg.getMsgCase() );
		logger.debug( "[RT-SVC] SVC Message: {}", msg.toString() );

		// Each branch calls one helper and copies the request's reqId onto the response so the
		// manager can pair them. EMPTY replies with the default empty message instead.
		switch( msg.getMsgCase() )
		{
			case EMPTY:
				return Message.newBuilder().setEmpty( EmptyMessage.getDefaultInstance() );
			case REQ_ENV_VAR:
				return Message.newBuilder()
						.setResEnvVar( this.getSysProperties().setReqId( msg.getReqEnvVar().getReqId() ) );
			case REQ_LOADED_CLASS:
				return Message.newBuilder()
						.setResLoadedClass( this.getLoadedClasses().setReqId( msg.getReqLoadedClass().getReqId() ) );
			case REQ_LOADED_MODULES:
				return Message.newBuilder()
						.setResLoadedModules( this.getLoadedModules().setReqId( msg.getReqLoadedModules().getReqId() ) );
			case REQ_MODULE_ENTRIES:
			    ReqModuleEntries reqEntries = msg.getReqModuleEntries();
				return Message.newBuilder()
						.setResModuleEntries( this.getModuleEntries( new File( reqEntries.getResourceName() ) ).setReqId( reqEntries.getReqId() ) );
			case REQ_FILE:
				return Message.newBuilder()
						.setResFile( this.getActFileStreams().setReqId( msg.getReqFile().getReqId() ) ); 
			case REQ_SOCKET:
				return Message.newBuilder()
						.setResSocket( this.getActSockets().setReqId( msg.getReqSocket().getReqId() ) ); 
			case REQ_SOCKET_ST:
				ReqM2ASocketStackTrace socketStReq = msg.getReqSocketSt();
				return Message.newBuilder()
						.setResSocketSt( this.setSocketStack( socketStReq.getId() )
								.setReqId( socketStReq.getReqId() ) ); 
			case REQ_THREAD:
				return Message.newBuilder()
						.setResThread( this.getThreads().setReqId( msg.getReqThread().getReqId() ) );
			case REQ_THREAD_ST:
				ReqM2AThreadStackTrace threadStReq = msg.getReqThreadSt();
				return Message.newBuilder()
						.setResThreadSt( this.getThreadStack( threadStReq.getThreadId() ).
								setReqId( threadStReq.getReqId() ) );
			case REQ_THREAD_RD:
				return Message.newBuilder()
						.setResThreadRd( this.resetThreadDeltaCpu().setReqId( msg.getReqThreadRd().getReqId() ) );
			case REQ_COLL:
				return Message.newBuilder()
						.setResColl( this.getBigCollObjects().setReqId( msg.getReqColl().getReqId() ) ); 
			case REQ_COLL_ST:
				ReqM2ACollStackTrace collStReq = msg.getReqCollSt();
				return Message.newBuilder()
						.setResCollSt( this.setCollStack( collStReq.getId() )
								.setReqId( collStReq.getReqId() ) ); 
			case REQ_COLL_RD:
				return Message.newBuilder()
						.setResCollRd( this.resetCollDeltaSize().setReqId( msg.getReqCollRd().getReqId() ) );
			case REQ_ACTIVE_TR:
				return Message.newBuilder()
						.setResActiveTr( this.getActTransactions().setReqId( msg.getReqActiveTr().getReqId() ) ); 
			case REQ_TOP_ACTIVE_TR:
				ReqTopActiveTr req = msg.getReqTopActiveTr();
				return Message.newBuilder()
						.setResTopActiveTr( this.getActTransactions( req ).setReqId( req.getReqId() ) );
			case REQ_COLL_GC:
				return Message.newBuilder().setResCollGc( this.forcedGC().setReqId( msg.getReqCollGc().getReqId() ) ); 
			case REQ_NEW_DUMP:
				return Message.newBuilder().setResNewDump( this.genSvcDump().setReqId( msg.getReqNewDump().getReqId() ) );
			case REQ_CONTROL_TR:
				ReqControlTr reqControlTr = msg.getReqControlTr();
				return Message.newBuilder().setResControlTr( this.ctrlTrnsaction( 
						reqControlTr.getTrId(), 
						reqControlTr.getTyp(),
						reqControlTr.getPriority() )
							.setReqId( reqControlTr.getReqId() ) );
			case REQ_JDBC_CONN:
				return Message.newBuilder().setResJdbcConn( this.getJdbcConnections().setReqId( msg.getReqJdbcConn().getReqId() ) );
			case REQ_CLASSES:
				return Message.newBuilder().setResClasses( this.getClassNames().setReqId( msg.getReqClasses().getReqId() ) );
			case REQ_CLASS_METHODS:
				ReqClassMethods reqClassMethods = msg.getReqClassMethods();
				return Message.newBuilder()
						.setResClassMethods(
								this.getClassMethods( reqClassMethods.getClassName() )
									.setReqId( reqClassMethods.getReqId() ) );
			case REQ_SOURCE:
				ReqM2ASource reqSource = msg.getReqSource();
				return Message.newBuilder().setResSource( this.getClassSource( reqSource.getClassName()  ).setReqId( reqSource.getReqId() ) );
			case REQ_USER_PROFILING:
				return Message.newBuilder()
						.setResUserProfiling( this.getUserProfilingClasses()
						.setReqId( msg.getReqUserProfiling().getReqId() ) );
			case REQ_MANAGER_ISSUE:
				ReqManagerIssue reqManagerIssue = msg.getReqManagerIssue();
				return Message.newBuilder()
						.setResManagerIssue( this.onManagerIssue( reqManagerIssue.getIssueList() )
								.setReqId( reqManagerIssue.getReqId() ) );
		}

		// Reached only for cases without a branch, such as protobuf's MSG_NOT_SET, because every
		// branch above returns.
		logger.error( "[RT-SVC] invalid message type. ignored. {}", msg.getMsgCase() );
		logger.info( "[RT-SVC] Completed. type: {}", msg.getMsgCase() );
		return null;
	}
}
