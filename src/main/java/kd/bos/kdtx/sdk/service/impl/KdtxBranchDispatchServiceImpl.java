/*
 * Dispatches the try, confirm and cancel phases of a TCC branch to a business service by
 * reflection. prepare, commit and rollback each pass a TCCMethod to invoke, which decodes the
 * business parameter from the BranchInvokerParam in paras[0], gets or creates the target service
 * object, finds a public method for the phase and calls it. Service objects and methods are cached
 * in two concurrent maps shared by every caller of this instance, each filled under double-checked
 * locking. Failures set an error code on the response header and are rethrown as KDTX exceptions.
 */
package kd.bos.kdtx.sdk.service.impl;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.instance.Instance;
import kd.bos.kdtx.common.constant.TCCMethod;
import kd.bos.kdtx.common.dto.BranchInvokerParam;
import kd.bos.kdtx.common.exception.ExceptionLogger;
import kd.bos.kdtx.common.exception.KdtxException;
import kd.bos.kdtx.common.exception.invoke.BranchBizException;
import kd.bos.kdtx.common.service.DtxBranchDispatchService;
import kd.bos.kdtx.common.service.KdtxSerializer;
import kd.bos.kdtx.common.util.JsonUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.response.ResponseHeader;
import kd.bos.util.StringUtils;

public class KdtxBranchDispatchServiceImpl implements DtxBranchDispatchService {

	private final static Log log = LogFactory.getLog(KdtxBranchDispatchServiceImpl.class);

	private static final String audit_name="tcc_mservice_cost";

	/**
	 * Keyed by appServiceFactory concatenated with resourceName; entries are never removed, so the
	 * first object created for a key is reused by later calls.
	 */
	private Map<String, Object> serviceObjectMap = new ConcurrentHashMap<>();

	/**
	 * Keyed by class name, method name and parameter count joined with '#'; entries are only
	 * added, and lookups that fail are not stored.
	 */
	private Map<String, Method> serviceMethodMap = new ConcurrentHashMap<>();

	@Override
	public void prepare(String appServiceFactory, String resourceName, Object... paras) throws Exception {

		invoke(appServiceFactory, resourceName, TCCMethod.TRY, paras);
	}

	@Override
	public Object commit(String appServiceFactory, String resourceName, Object... paras) throws Exception {

		// Only this phase returns a value, and invoke yields one only when the matched method
		// takes two parameters.
		return invoke(appServiceFactory, resourceName, TCCMethod.CONFIRM, paras);

	}

	@Override
	public void rollback(String appServiceFactory, String resourceName, Object... paras) throws Exception {

		invoke(appServiceFactory, resourceName, TCCMethod.CANCEL, paras);
	}

	private Object invoke(String appServiceFactory, String resourceName, TCCMethod tccMethod, Object... paras) {
		
		String serviceKey = appServiceFactory + resourceName;

		Object result = null;
		
		try {

			// paras[0] must be a BranchInvokerParam; any further arguments are ignored.
			BranchInvokerParam branchInvokerParam = (BranchInvokerParam) paras[0];

			Object paramObject = this.getBizParam(branchInvokerParam);

			Object serviceObject = serviceObjectMap.get(serviceKey);

			if (serviceObject == null) {
				synchronized (serviceObjectMap) {
					// The second lookup inside the lock stops two threads that both missed the
					// cache from creating the service twice.
					serviceObject = serviceObjectMap.get(serviceKey);
					if (serviceObject == null) {
						// A resource name containing a dot is first treated as a class name and
						// built with its no-arg constructor; if that fails, the error is logged
						// and lookup falls back to the factory.
						if (resourceName.contains(".")) {
							try {
								serviceObject = Class.forName(resourceName).newInstance();
							} catch (Exception e) {
								// 若不存在抛出异常，取appId的方式
								log.error("New Instance ERROR! resourceName: {}", resourceName, e);
								serviceObject = null;
							}
						}
						if (serviceObject == null) {
							Class<?> factory = TypesContainer.getOrRegister(appServiceFactory);
							// getService(String) is invoked with a null target, so the factory
							// method must be static.
							serviceObject = factory.getMethod("getService", String.class).invoke(null, resourceName);
						}
						serviceObjectMap.put(serviceKey, serviceObject);
					}
				}
			}

			// The method is looked up on the runtime class of the service object, by the phase
			// name and the phase's declared parameter count.
			Method serviceMethod = this.findServiceMethod(serviceObject.getClass(), tccMethod.getName(),
					tccMethod.getMethodParamCount());
			
			ExceptionLogger.debug(KdtxBranchDispatchServiceImpl.class, "Kdtx invoke branch action start,class:{},method:{}"
					, resourceName, tccMethod.getName());
			
			if (serviceMethod.getParameterCount() == 2) {
				// Two-parameter phase methods also receive the decoded return of the earlier phase
				// (null when none was recorded), and their return becomes the result.
				// One-parameter methods get only the business parameter, and the result stays
				// null.
				result = serviceMethod.invoke(serviceObject, paramObject, getLastReturn(branchInvokerParam));
			} else {
				serviceMethod.invoke(serviceObject, paramObject);
			}

			ExceptionLogger.debug(KdtxBranchDispatchServiceImpl.class, "Kdtx invoke branch action success,class:{},method:{}"
					, resourceName, tccMethod.getName());

			return result;

		} catch (NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException e) {
			// Reflection setup errors get an error code built from the exception class name, then
			// a KdtxException whose localized message names the app, resource, phase and cause.
			setResponseError(e);
			String msg = String.format(
					ResManager.loadKDString("调用服务%1$s.%2$s的方法%3$s失败:%4$s", "KdtxDispatchServiceImpl_0", "bos-kdtx-sdk",
							new Object[0]),
					Instance.getAppName(), resourceName, tccMethod, e.getMessage());
			throw new KdtxException(msg, e);
			
		} catch (InvocationTargetException e) {
			// An exception thrown inside the business method arrives wrapped; its target supplies
			// both the message and the cause of the BranchBizException.
			String msg = String.format(
					ResManager.loadKDString("调用服务%1$s.%2$s的方法%3$s失败:%4$s", "KdtxDispatchServiceImpl_0", "bos-kdtx-sdk",
							new Object[0]),
					Instance.getAppName(), resourceName, tccMethod, e.getTargetException().getMessage());
			setResponseError(e);
			throw new BranchBizException(msg,e.getTargetException());
		} catch (ClassNotFoundException e) {
			throw new KdtxException("kdtx branch invoker class not found error", e);
		}
	}

	/**
	 * When a parameter type is set, non-empty raw bytes are deserialized directly, and the type
	 * name is used only otherwise, to parse paramStr as JSON into that class. When no type is set,
	 * the bytes are decoded by the attachment's serializer if one is named, or as JSON if not.
	 */
	private Object getBizParam(BranchInvokerParam branchInvokerParam) throws ClassNotFoundException {
		
		Object bizParam = null;

		if (StringUtils.isNotEmpty(branchInvokerParam.getParamType())) {
			byte[] paramBytes = branchInvokerParam.getParasBytes();
			if (paramBytes != null && paramBytes.length > 0) {
				bizParam = JsonUtils.deSerialization(paramBytes);
			} else {
				Class paramClz = Class.forName(branchInvokerParam.getParamType());
				bizParam = JsonUtils.parseJson(branchInvokerParam.getParamStr(), paramClz);
			}
		} else {
			String serializer = branchInvokerParam.getAttachment() == null ? null
					: branchInvokerParam.getAttachment().getSerializer();
			bizParam = deserialize(branchInvokerParam.getParasBytes(), serializer);
		}
		
		return bizParam;
	}

	private Object getLastReturn(BranchInvokerParam branchInvokerParam) {
		
		byte[] lastReturn = branchInvokerParam.getLastReturn();
		if(lastReturn!=null) {
			return JsonUtils.deSerialization(lastReturn);
		}
		
		return null;
	}

	/**
	 * For an InvocationTargetException, walks the cause chain starting at the target and reports
	 * the first KDException's own error code. If none is found, or for any other exception, it
	 * reports a code of "mserviceInvoke/" plus the simple class name, e.g.
	 * "mserviceInvoke/NoSuchMethodException", with the exception's message.
	 */
	@SuppressWarnings("deprecation")
	private void setResponseError(Exception e) {
		
		if(e instanceof InvocationTargetException) {
			
			Throwable cause = ((InvocationTargetException) e).getTargetException();
			
			while(cause!=null) {
				if(cause instanceof KDException) {
					ResponseHeader.get().error(((KDException)cause).getErrorCode());
					return;
				}else {
					cause = cause.getCause();
				}
			}
		}
		
		ResponseHeader.get().error(new ErrorCode("mserviceInvoke/" + e.getClass().getSimpleName(), e.getMessage()));
	}

	/**
	 * The name match ignores case, so "confirm" also matches a public method named "Confirm". The
	 * first public method, inherited ones included, with that name and count wins, in the order
	 * getMethods returns them. A miss is not cached and throws KDException on every call.
	 */
	private Method findServiceMethod(Class<?> clazz, String method, int parameterLength) {

		String key = clazz.getName() + '#' + method + '#' + parameterLength;

		Method serviceMethod = serviceMethodMap.get(key);
		if (serviceMethod == null) {
			synchronized (serviceMethodMap) {
				serviceMethod = serviceMethodMap.get(key);
				if (serviceMethod == null) {
					for (Method m : clazz.getMethods()) {
						if (m.getName().equalsIgnoreCase(method) && m.getParameterCount() == parameterLength) {
							serviceMethod = m;
							serviceMethodMap.put(key, serviceMethod);
							break;
						}
					}
				}
			}
			if (serviceMethod == null) {
				throw new KDException(new ErrorCode("###", ResManager.loadKDString("未发现类%1$s的方法%2$s",
						"KdtxDispatchServiceImpl_1", "bos-kdtx-sdk", new Object[0])), clazz.getName(), method);
			}
		}
		return serviceMethod;
	}

	/**
	 * Null or empty bytes give null. A named serializer class is instantiated through its no-arg
	 * constructor on every call, and any failure is wrapped in KdtxException.
	 */
	private Object deserialize(byte[] param, String serializerStr) {

		if (param == null || param.length == 0) {
			return null;
		}

		if (StringUtils.isNotEmpty(serializerStr)) {

			try {
				KdtxSerializer serializer = (KdtxSerializer) Class.forName(serializerStr).newInstance();
				return serializer.deserialize(param);
			} catch (Exception e) {
				throw new KdtxException("deserialize error", e);
			}
		}

		return JsonUtils.deSerialization(param);
	}

}
