/*
 * Holds one reflected method and its receiver and calls the method on dispatch. The receiver is
 * weakly referenced, so once it is collected, dispatching an instance method does nothing. Static
 * methods run with no receiver.
 */
package com.draviza.sdk.event;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public class EventDispatcher implements IEventDispatcher {

    private final String TAG = EventDispatcher.class.getSimpleName();
    private WeakReference<BaseReceiver> mReceiverRef;
    private Method mMethod;
    private boolean isStatic;
    private boolean takesNoArgs;

    /**
     * setAccessible lets private handlers be invoked; whether the method is static and whether it
     * takes arguments are decided once here.
     */
    EventDispatcher(BaseReceiver receiver, Method method) {
        mReceiverRef = new WeakReference<>(receiver);
        mMethod = method;
        mMethod.setAccessible(true);
        isStatic = Modifier.isStatic(mMethod.getModifiers());

        Class<?>[] parameterTypes = mMethod.getParameterTypes();
        takesNoArgs = (parameterTypes == null || parameterTypes.length == 0);
    }

    @Override
    public boolean dispatch(Object... args) {
        boolean isSucc = false;
        try {
            if (isStatic) {
                if (takesNoArgs) {
                    mMethod.invoke(null);
                } else {
                    mMethod.invoke(null, args);
                }
                isSucc = true;
            } else {
                if (mReceiverRef.get() != null) {
                    if (takesNoArgs) {
                        mMethod.invoke(mReceiverRef.get());
                    } else {
                        mMethod.invoke(mReceiverRef.get(), args);
                    }
                    isSucc = true;
                }
            }
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        return isSucc;
    }
}
