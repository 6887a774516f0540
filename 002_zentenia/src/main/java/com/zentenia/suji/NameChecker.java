/*
 * Builds name matchers from configuration, either a single String pattern or a List of String
 * patterns. A trailing '*' makes a prefix match and a leading '*' a suffix match. Both together
 * make a substring match, and exactly "**" matches any name except "<init>"; a pattern with no
 * star must equal the name. A list matcher succeeds if any of its patterns matches. Bad input is
 * logged and gives null, and nonInitChecker is a shared matcher that rejects only constructors.
 */
package com.zentenia.suji;

import ch.qos.logback.classic.Logger;

import java.util.List;

/**
 * name matching
 */
public abstract class NameChecker {
  public static NameChecker create(Logger logger, Object params) {
    NameChecker nc = null;
    if (params instanceof String) {
      final String w;
      // Flag encoding: a trailing star adds 1 and a leading star adds 2, so "get*"→1, "*Impl"→2,
      // "*foo*"→3. "**" is tested first and set to 4, because it would otherwise score 3.
      int f = 0;
      String params1 = (String) params;
      if (params1.equals(DASTRICK)) {
        f = 4;
      } else {
        if (params1.endsWith(ASTRICK)) {
          f++;
        }
        if (params1.startsWith(ASTRICK)) {
          f += 2;
        }
      }
      final int flag = f;

      if (flag > 0) {
        // replaceAll takes a regex, so the star is escaped. Every star in the string is removed,
        // so "a*b" becomes the exact pattern "ab", and "*" scores 3 and becomes "", which every
        // name contains.
        params1 = params1.replaceAll("\\" + ASTRICK, "");
      }
      w = params1;
      nc = new NameChecker() {
        @Override
        public boolean check(String name) {
          switch (flag) {
            case 0:
              return w.equals(name);
            case 1:
              return name.startsWith(w);
            case 2:
              return name.endsWith(w);
            case 3:
              return name.contains(w);
            case 4:
              if (name.equals(INIT_NAME)) {
                return false;
              } else {
                return true;
              }
          }
          // flag is always 0 to 4, so the switch has already returned before here.
          return false;
        }
      };
    } else if (params instanceof List) {
      List params1 = (List<?>) params;
      final int paramCount = params1.size();
      // An empty list is logged as an error and yields null instead of a matcher.
      if (paramCount == 0) {
        // error
        logger.error("cannot create NameChecker. params size must be > 0. {}", paramCount);
        return null;
      } else {
        final String[] namesToMatch = new String[paramCount];
        final int[] flags = new int[paramCount];
        for (int i = 0; i < paramCount; i++) {
          try {
            // A non-String element throws ClassCastException here, which is logged and gives null
            // for the whole list.
            namesToMatch[i] = (String) params1.get(i);
          } catch (ClassCastException ex) {
            logger.error("cannot create NameChecker. param is not String. i: {}, param: {}",
                i, SujiUtil.objShortInfo(params1.get(i)));
            return null;
          }
          int f = 0;
          if (namesToMatch[i].equals(DASTRICK)) {
            f = 4;
          } else {
            if (namesToMatch[i].endsWith(ASTRICK)) {
              f++;
            }
            if (namesToMatch[i].startsWith(ASTRICK)) {
              f += 2;
            }
          }
          flags[i] = f;
          if (flags[i] > 0) {
            namesToMatch[i] = namesToMatch[i].replaceAll("\\" + ASTRICK, "");
          }
        }
        nc = new NameChecker() {
          @Override
          public boolean check(String name) {
            // The patterns are tried in list order, and the first that matches returns true.
            for (int i = 0; i < namesToMatch.length; i++) {
              boolean ret = false;
              switch (flags[i]) {
                case 0:
                  ret = namesToMatch[i].equals(name);
                  break;
                case 1:
                  ret = name.startsWith(namesToMatch[i]);
                  break;
                case 2:
                  ret = name.endsWith(namesToMatch[i]);
                  break;
                case 3:
                  ret = name.contains(namesToMatch[i]);
                  break;
                case 4:
                  if (name.equals("<init>")) {
                    ret = false;
                  } else {
                    ret = true;
                  }
                  break;
              }
              if (ret) {
                return true;
              }
            }
            return false;
          }
        };
      }
    } else {
      // Any other parameter type, null included, is logged and yields null.
      logger.error("cannot create NameChecker. params must be either String or List<?> with AND/OR. {}", SujiUtil.objShortInfo(params));
      return null;
    }
    return nc;
  }

  public abstract boolean check(String name);

  /**
   * Matches the same names as the "**" pattern.
   */
  public static NameChecker nonInitChecker = new NameChecker() {
    @Override
    public boolean check(String name) {
      return !INIT_NAME.equals(name);
    }
  };

  /**
   * "<init>" is the JVM's method name for constructors.
   */
  final static String INIT_NAME = "<init>";
  final static String ASTRICK = "*";
  final static String DASTRICK = ASTRICK + ASTRICK;
}
