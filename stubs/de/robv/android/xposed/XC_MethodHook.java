/*
 * Stand-in for the Xposed framework, the host program that loads this module; it is not rebuilt.
 * A hook's callbacks run around the hooked member when the host calls it through
 * XposedBridge.invokeHooked. Setting the result in beforeHookedMethod skips the original.
 */
package de.robv.android.xposed;

import java.lang.reflect.Member;

public abstract class XC_MethodHook {
    protected void beforeHookedMethod(MethodHookParam param) throws Throwable {
    }

    protected void afterHookedMethod(MethodHookParam param) throws Throwable {
    }

    public static final class MethodHookParam {
        public Member method;
        public Object thisObject;
        public Object[] args;
        private Object result;
        boolean returnEarly;

        public Object getResult() {
            return result;
        }

        public void setResult(Object result) {
            this.result = result;
            returnEarly = true;
        }
    }
}
