#!/bin/sh
# Tells the manager about this profile's JVM (the installer fills in the paths):
#   exmon.sh oom | shutdown | send [ctx] msg
"${JAVA_HOME}/bin/java" -DagentDir="${ZCONF_HOME}" -cp "${ZAGNT_HOME}/*:${ZAGNT_HOME}/ext/*" com.zentenia.tools.ExMon "$@"
