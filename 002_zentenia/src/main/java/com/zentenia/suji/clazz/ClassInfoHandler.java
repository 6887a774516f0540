package com.zentenia.suji.clazz;

import ch.qos.logback.classic.Logger;

import com.zentenia.java.util.ArrayList;
import com.zentenia.java.util.HashMap;
import com.zentenia.java.util.concurrent.LinkedBlockingQueue;
import com.zentenia.suji.AgentClassLoader;
import com.zentenia.suji.Config;
import com.zentenia.suji.LogUtil;
import com.zentenia.suji.NameAndLoader;
import com.zentenia.suji.SujiDaemon;
import com.zentenia.suji.SujiMain;
import com.zentenia.suji.SujiMainBase;
import com.zentenia.suji.SujiUtil;

import java.io.IOException;
import java.io.InputStream;
import java.lang.instrument.Instrumentation;
import java.security.AccessControlException;
import java.util.Iterator;
import java.util.concurrent.BlockingQueue;

import org.objectweb.asm.ClassReader;

/**
 * ClassInfo 서브 시스템의 핵심 클래스. ClassInfo 를 보관하고 제공하며, ClassInfo 의 인스트루멘테이션을 담당한다.
 */
public class ClassInfoHandler {

    /**
     * Holder idiom: the single instance, and with it the RT and GC threads, is created on the
     * first getHandler call. Class initialization makes this happen once, even with concurrent
     * callers.
     */
    private static class Handler {
        static final ClassInfoHandler instance = new ClassInfoHandler();
    }

    public static ClassInfoHandler getHandler() {
        return Handler.instance;
    }

    private ClassInfoHandler() {
        // Both worker threads share the "priority" setting, which defaults to one below
        // Thread.MAX_PRIORITY. They are daemons, so they never keep the JVM alive.
        int priority = Config.getInt("priority", Thread.MAX_PRIORITY - 1);
        reTransformer = new RTransformer();
        reTransformer.setDaemon(true);
        reTransformer.setPriority(priority);
        reTransformer.start();

        garbageCollector = new GarbageCollector();
        garbageCollector.setDaemon(true);
        garbageCollector.setPriority(priority);
        garbageCollector.start();
    }

    public void setLogger(Logger logger) {
        this.logger = logger;
    }

    /**
     * Reads and writes of allClassInfoMap and classInfoByName go through allLock here, in addMeta
     * and in gc.
     */
    public boolean contains(NameAndLoader nl) {
        synchronized (allLock) {
            return allClassInfoMap.containsKey(nl);
        }
    }

    /**
     * Returns false when no info is registered for nl, which is logged as an error. It is always
     * false for an interface, whatever its supertypes.
     */
    public boolean hasSuperclass(NameAndLoader nl, String[] s) {
        ClassInfo classInfo = getClassInfo(nl);
        if( classInfo == null ) {
            LogUtil.logError(logger, null, "[SUJI][CIH] Class infomation is null. class: {}", nl);
            return false;
        }
        if( classInfo.isInterface ) {
            return false;
        }
        return classInfo.containSuperClass(s);
    }

    /**
     * Returns false, with an error log, when no info is registered for nl.
     */
    public boolean hasDirectSuperinterface(NameAndLoader nl, String[] s) {
        ClassInfo classInfo = getClassInfo(nl);
        if( classInfo == null ) {
            LogUtil.logError(logger, null, "[SUJI][CIH] Class infomation is null. class: {}", nl);
            return false;
        }
        return classInfo.containDirectInterface(s);
    }

    public boolean hasInterface(NameAndLoader nl, String[] s) {
        ClassInfo classInfo = getClassInfo(nl);
        if( classInfo == null ) {
            LogUtil.logError(logger, null, "[SUJI][CIH] Class infomation is null. class: {}", nl);
            return false;
        }
        return classInfo.containInterface(s);
    }

    /**
     * 클래스가 주어진 어노테이션 중 하나라도 가지는지 확인한다.
     * @param nl 클래스 이름과 클래스 로더
     * @param s 확인할 어노테이션 이름들
     * @return 하나라도 가지면 true
     */
    public boolean hasAnnotaion(NameAndLoader nl, String[] s) {
        ClassInfo classInfo = getClassInfo(nl);

        if( classInfo == null ) {
            LogUtil.logError(logger, null, "[SUJI][CIH] Class infomation is null. class: {}", nl);
            return false;
        }

        // A null map means no recorded annotations and counts as no match. An empty s also gives
        // false.
        HashMap<String, String> annotations = classInfo.getAnnotations();
        if ( annotations == null ) {
            return false;
        }

        for(int x=0; x< s.length; x++) {
            if (annotations.containsKey(s[x])) {
                return true;
            }
        }
        return false;
    }

    public boolean isAbstract(NameAndLoader nl) {
        ClassInfo classInfo = getClassInfo(nl);
        if ( classInfo == null ) {
            LogUtil.logError(logger, null, "[SUJI][CIH] Class infomation is null. class: {}", nl);
            return false;
        }
        return classInfo.isAbstract;
    }


    /**
     * Returns a snapshot array. Later registrations are not reflected in it.
     */
    public ResourceInfo[] getAllModuleInfo() {
        synchronized (moduleInfoMap) {
            ResourceInfo[] moduleInfo = new ResourceInfo[moduleInfoMap.size()];
            moduleInfoMap.values().toArray(moduleInfo);
            return moduleInfo;
        }
    }

    /**
     * The copy is made under allLock, so callers get a consistent snapshot and can iterate it
     * without holding the lock.
     */
    public ClassInfo[] getAllClassInfo() {
        ClassInfo[] classinfos;
        synchronized (allLock) {
            classinfos = new ClassInfo[allClassInfoMap.size()];
            allClassInfoMap.values().toArray(classinfos);
        }
        return classinfos;
    }

    /**
     * 로더와 관계없이 이름으로 등록된 클래스 정보를 반환한다.
     * @param className 클래스 이름
     * @return 등록된 클래스 정보. 없으면 null.
     */
    public ClassInfo getClassInfo(String className) {
        // Looked up by internal name only, ignoring the loader. When several loaders define the
        // same name, this is whichever entry addMeta put last.
        synchronized (allLock) {
            return classInfoByName.get(SujiUtil.toInternalName(className));
        }
    }

    /**
     * 이 시스템에 등록되지 않은 클래스라면 클래스 정보를 새로 만든다.
     */
    public ClassInfo addIfAbsent(Class<?>cls, boolean redefine) {
        // Only the exact name and loader pair is checked, not the parent loaders. This method
        // itself puts nothing into the maps.
        ClassInfo clsInfo = getClassInfo(new NameAndLoader(cls));
        if( clsInfo == null ) {
            clsInfo = new ClassInfo(cls, redefine);
        }
        return clsInfo;
    }

    public ClassInfo getClassInfo(NameAndLoader nl) {
        synchronized (allLock) {
            return allClassInfoMap.get(nl);
        }
    }

    /**
     * Walks from loader up through each getParent to the bootstrap loader (null), looking for an
     * exact NameAndLoader match at each step. Returns null if nothing matches or if getParent is
     * denied.
     */
    public ClassInfo findClassInfo(String name, ClassLoader loader) {
        ClassLoader loopLoader = loader;
        NameAndLoader nl;
        ClassInfo classInfo;

        while( true ) {
            nl = new NameAndLoader(name, loopLoader);
            classInfo = getClassInfo(nl);
            if (classInfo != null) {
                return classInfo;
            }

            // 부모 로더에서 다시 찾는다.
            if( loopLoader == null ) {
                return null;
            }
            try {
                loopLoader = loopLoader.getParent();
            }
            catch (AccessControlException e) {
                LogUtil.logError(logger, null, "[SUJI][CIH] Access to the parent class loader of {} is not allowed. {}",
                        SujiUtil.objShortInfo(loopLoader), e.getMessage());
                return null;
            }
        }
    }

    /**
     * 클래스 로더 계통을 거슬러 올라가며 클래스 정보를 찾는다. 만일 찾지 못할 경우 리소스를 검색한다.
     * 그래도 없으면 클래스를 직접 로드하여 클래스 정보를 작성한다.
     * 마지막으로 로더와 관계없이 이름으로 등록된 정보를 반환한다.
     *
     * @param name 클래스 정보를 얻고자 하는 클래스 이름. binary name (ie. com.example.MyClass$$Inner)
     * @param loader 클래스를 로딩하는 데 사용할, 혹은 사용했을 클래스로더.
     * @return 성공 시 클래스 정보. 실패 시 null.
     */
    public ClassInfo takeClassInfo(String name, ClassLoader loader) {
        // 1. 클래스 정보가 등록되었는지 확인
        ClassInfo classInfo = findClassInfo(name, loader);
        if( classInfo != null ) {
            return classInfo;
        }

        // 2. 리소스를 통한 클래스 정보 확인
        classInfo = createAsResource(name, loader);
        if( classInfo != null ) {
            return classInfo;
        }

        // 3. 클래스 로딩을 통한 클래스 정보 확인.
        classInfo = createAsClass(name, loader);
        // Reached only when the class bytes could not be read as a resource. Step 2 parses the
        // bytes without loading anything; step 3 does load the class through the loader.
        if( classInfo != null ) {
            return classInfo;
        }

        // 4. 이름으로 등록된 정보를 반환한다.
        return getClassInfo(name);
    }

    /**
     * 리소스를 통해 클래스 정보를 만든다.
     * @param name 클래스 이름. binary name
     * @param loader 클래스로더
     * @return 성공 시 클래스 정보 인스턴스. 실패 시 null.
     */
    private ClassInfo createAsResource(String name, ClassLoader loader) {
        InputStream is = null;
        // The resource path is the internal name plus ".class", e.g. com/example/MyClass.class for
        // com/example/MyClass.
        String internalName = SujiUtil.toInternalName(name);

        try {
            String resource = internalName + ".class";

            // A null loader stands for the bootstrap loader, so the system resources are searched
            // instead.
            if( loader == null ) {
                is = ClassLoader.getSystemResourceAsStream(resource);
            }
            else {
                is = loader.getResourceAsStream(resource);
            }

            if (is == null) {
                LogUtil.logDebug(logger, null, "[SUJI][CIH] resource not found. {} from the {}", resource, SujiUtil.objShortInfo(loader));
                return null;
            }

            // The bytes are parsed with an ASM ClassReader only; the class is not defined here.
            ClassInfoCV cicv = new ClassInfoCV(logger, loader, this, false, new ClassReader(is));
            return cicv.getClassInfo();
        }
        catch (Throwable t) {
            LogUtil.logError(logger, t, "[SUJI][CIH] resource search error. {} from the {}", internalName, SujiUtil.objShortInfo(loader));
        }
        finally {
            // The stream is closed on every path, including the early return and the exception
            // path.
            if( is != null ) {
                try {is.close();} catch (IOException ignored){}
            }
        }
        return null;
    }

    /**
     * Class loading 을 통해 클래스 정보를 만든다.
     * @param name 클래스 이름
     * @param loader 클래스로더
     * @return 성공 시 클래스 정보 인스턴스. 실패 시 null.
     */
    private ClassInfo createAsClass(String name, ClassLoader loader) {
        // While Config.useLoadClassInfo is set, this step is off and takeClassInfo goes straight
        // to the by-name lookup.
        if( Config.useLoadClassInfo ) {
            return null;
        }

        LogUtil.logDebug(logger, null, "[SUJI][CIH] load {} from {}", name, SujiUtil.objShortInfo(loader));

        Class<?> cls;
        try {
            // loadClass expects a binary name, so the name is converted back.
            String className = SujiUtil.toClassName(name);
            if( loader == null ) {
                cls = ClassLoader.getSystemClassLoader().loadClass(className);
            }
            else {
                cls = loader.loadClass(className);
            }
        }
        catch( ClassNotFoundException e ) {
            LogUtil.logDebug(logger, null, "[SUJI][CIH] class not found. class: {} loader: {}", name, SujiUtil.objShortInfo(loader));
            return null;
        }
        catch( NoClassDefFoundError e ) {
            LogUtil.logDebug(logger, null, "[SUJI][CIH] class not found. class: {} loader: {}", name, SujiUtil.objShortInfo(loader));
            return null;
        }
        catch( Throwable t ) {
            LogUtil.logException(logger,  t, "[SUJI][CIH] class load error. {} class: {} loader: {}", t.getMessage(), name, SujiUtil.objShortInfo(loader));
            return null;
        }
        // Passes redefine = true, whereas doAdd passes false.
        return addIfAbsent(cls, true);
    }

    /* *****************************************************************************************
     * Field Section.
     ***************************************************************************************** */
    Logger logger = null;

    private final Object allLock = new Object();
    private final HashMap<String, ResourceInfo> moduleInfoMap = new HashMap<>();
    /**
     * addMeta uses the ClassInfo itself as the key.
     */
    private final HashMap<NameAndLoader, ClassInfo> allClassInfoMap = new HashMap<>();
    private final HashMap<String, ClassInfo> classInfoByName = new HashMap<>();

    /**
     * Filled by forwardReTransformer and drained only by the RT thread.
     */
    public final BlockingQueue<ClassInfo> transQueue = new LinkedBlockingQueue<>();
    private Thread reTransformer;
    private Thread garbageCollector;

    /**
     * class info 객체를 생성한다.
     */
    public ClassInfo doCreate(String name, ClassLoader loader, boolean isInterface, boolean isAbstract, String superName, String[] directIfNames, boolean register, int version) {
        return new ClassInfo(name, loader, isInterface, isAbstract, superName, directIfNames, register, version);
    }

    /**
     * 이미 로딩되어 있는 클래스들 중 등록되지 않은 클래스의 정보를 추가해 준다.
     * @param inst 인스트루멘테이션 객체
     */
    public void doAdd(Instrumentation inst) {
        // A new ClassInfo is built only for classes with no exact NameAndLoader entry. The count
        // covers only those.
        Class<?>[] all = inst.getAllLoadedClasses();
        ClassInfo classInfo;

        int addedCnt = 0;
        for( int i=0; i<all.length; i++ ) {
            Class<?> c = all[i];
            NameAndLoader nl = new NameAndLoader(c); // loader 가 없을 수 있음.
            if( skip(nl) ) continue; // 내부용 클래스 또는 내부용 로더인 경우 스킵.
            classInfo = getClassInfo(nl);
            if( classInfo == null ) {
                ClassInfo clsInfo = new ClassInfo(c, false);
                if( clsInfo != null ) addedCnt++;
            }
        }
        LogUtil.logDebug(logger, null, "[SUJI][CIH] registered loaded classes. count: {}", addedCnt);
    }

    /**
     * 주어진 클래스 정보(clss)를 등록하고, 리소스 정보(lib)는 없거나 더 최신일 때 등록한다.
     * @param clss 등록할 ClassInfo 인스턴스
     * @param lib ClassInfo 를 생산해 낸 resource 정보 인스턴스
     */
    void addMeta(ClassInfo clss, ResourceInfo lib) {
        // 각 클래스 정보들은 클래스로더를 기준으로 관리된다.
        synchronized (allLock) {
            // Both maps change under one lock, so lookups and gc never see an entry in one map and
            // not the other.
            allClassInfoMap.put(clss, clss);
            // Replaces any same-named entry from another loader.
            classInfoByName.put(clss.name, clss);
        }
        if( lib != null ) {
            // For a resource name that is already known, only a strictly newer modifiedAt replaces
            // the entry. Equal or older timestamps keep the existing one.
            synchronized (moduleInfoMap) {
                ResourceInfo info = moduleInfoMap.get(lib.name);
                if( info == null ) {
                    moduleInfoMap.put(lib.name, lib);
                    LogUtil.logTrace(logger, null, "[SUJI][Resource] registered. library: {}", lib);
                }
                else if( lib.modifiedAt > info.modifiedAt ) {
                    moduleInfoMap.put(lib.name, lib);
                }
            }
        }
        LogUtil.logTrace(logger, null, "[SUJI][ClassInfo] registered. class: {}", clss);
    }

    /**
     * 이 시스템이 탐지하고 기록할 필요가 없는 클래스인가 판단한다. 주로 suji 시스템에서 사용하는 클래스가 여기에 속한다.
     * @param nl 클래스 이름과 클래스 로더 객체
     * @return 해당 클래스를 기록할 필요가 없는 경우 true
     */
    public boolean skip(NameAndLoader nl) {
        // Anything loaded by the agent's own loader is skipped, regardless of its name.
        ClassLoader loader = nl.getLoader();
        if (loader instanceof AgentClassLoader) {
            return true;
        }
        String name = nl.name;  // 배열, 내부 클래스, 래퍼
        // Names are internal names with slashes. A leading "[" marks an array class.
        if( name.startsWith("[") || name.startsWith("com/zentenia") || name.endsWith("_BpmWrapper")) {
            return true;
        }
        return false;
    }

    /**
     * RT 쓰레드에게 retransform을 위임한다.
     */
    public void forwardReTransformer(ClassInfo clsInfo) {
        // If the thread is interrupted while waiting, the request is retried and the interrupt
        // status is restored afterwards.
        boolean interrupted = false;
        while( true ) {
            try {
                transQueue.put(clsInfo);
                break;
            }
            catch( InterruptedException e ) {
                interrupted = true;
            }
        }
        if( interrupted ) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * The only consumer of transQueue, so retransforms run one at a time in queue order.
     */
    class RTransformer extends Thread implements SujiDaemon {
        private boolean run = true;

        private RTransformer() {
            super(SujiMainBase.SUJI_GROUP, "[SUJI] RT");
        }

        @Override
        public void run() {
            while (run) {
                try {
                    // Blocks until an entry arrives. shutdown interrupts this wait.
                    ClassInfo info = transQueue.take();
                    SujiMain.instance.reTransformImmediate(info, "RT");
                }
                catch( InterruptedException e ) {
                    LogUtil.logInfo(logger, null, "[SUJI][retrnsformer] {} interrupted", getName());
                }
                catch( Throwable t ) {
                    LogUtil.logError(logger, null, "[SUJI][retrnsformer] internal error", t);
                }
            }
            LogUtil.logInfo(logger, null, "[SUJI][retrnsformer] {} stopped", getName());
        }

        @Override
        public void shutdown() {
            run = false;
            this.interrupt();
        }
    }

    /**
     * Keys are copied under the lock and checked with isValid without it. Removals then happen
     * under the lock again, so lookups are not blocked during the check.
     */
    public void gc() {
        if( logger != null ) {
            logger.trace("[SUJI][CIH] garbage class info collection. begin.");
        }

        NameAndLoader[] nls;
        synchronized (allLock) {
            nls = new NameAndLoader[allClassInfoMap.size()];
            allClassInfoMap.keySet().toArray(nls);
        }
        ArrayList<NameAndLoader> toRemove =  new ArrayList<NameAndLoader>();

        for( NameAndLoader nl : nls ) {
            if( !nl.isValid() ) {
                toRemove.add(nl);
            }
        }

        if( toRemove.size() > 0 ) {
            Iterator<NameAndLoader> nlItor = toRemove.iterator();
            synchronized (allLock) {
                while( nlItor.hasNext() ) {
                    NameAndLoader nl = nlItor.next();
                    allClassInfoMap.remove(nl);
                    if( classInfoByName.get(nl.name) == nl ) {
                        classInfoByName.remove(nl.name);
                    }
                }
            }
        }

        if( toRemove.size() > 0 ) {
            LogUtil.logInfo(logger, null, "[SUJI][cih] garbage class info collected. {}", toRemove.size());
        }
    }

    class GarbageCollector extends Thread implements SujiDaemon {
        /**
         * Pause between passes in milliseconds, from "gc.interval", default 60000 (one minute).
         */
        private long interval = Config.getLong("gc.interval", 60000L);
        private boolean run = true;

        private GarbageCollector() {
            super(SujiMainBase.SUJI_GROUP, "[SUJI] GC");
        }

        @Override
        public void run() {
            while (run) {
                try {
                    // gc runs before the first sleep, so the first pass happens as soon as the
                    // thread starts.
                    gc();
                }
                catch( Throwable t ) {
                    LogUtil.logError(logger, null, "[SUJI] garbage info collection error.", t);
                }

                try { Thread.sleep(interval); }
                catch( InterruptedException e ) {
                    LogUtil.logInfo(logger, null, "{} interrupted", getName());
                }
            }
            LogUtil.logInfo(logger, null, "[SUJI] {} stopped", getName());
        }

        @Override
        public void shutdown() {
            run = false;
            this.interrupt();
        }
    }
}
