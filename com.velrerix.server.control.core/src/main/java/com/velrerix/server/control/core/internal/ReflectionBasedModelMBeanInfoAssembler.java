package com.velrerix.server.control.core.internal;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.management.modelmbean.ModelMBeanAttributeInfo;
import javax.management.modelmbean.ModelMBeanConstructorInfo;
import javax.management.modelmbean.ModelMBeanInfo;
import javax.management.modelmbean.ModelMBeanInfoSupport;
import javax.management.modelmbean.ModelMBeanNotificationInfo;
import javax.management.modelmbean.ModelMBeanOperationInfo;
import javax.management.openmbean.CompositeData;
import javax.management.openmbean.TabularData;

/**
 * {@inheritDoc}
 * <p>
 * This implementation uses core Java reflection APIs to gather the characteristics
 * of the class for which a {@link ModelMBeanInfo} must be assembled.
 */
public class ReflectionBasedModelMBeanInfoAssembler implements ModelMBeanInfoAssembler {

	/* (non-Javadoc)
	 * @see com.velrerix.server.control.core.internal.ModelMBeanInfoAssembler#assembleModelMBeanInfo(java.lang.Class, java.lang.String)
	 */
	public ModelMBeanInfo assembleModelMBeanInfo(Class<?> definition, String className) {
		// Only operations are exposed; attributes, constructors and notifications are given as
		// empty arrays rather than null.
		ModelMBeanAttributeInfo[] attributes = new ModelMBeanAttributeInfo[0];
		ModelMBeanConstructorInfo[] constructors = new ModelMBeanConstructorInfo[0];
		ModelMBeanNotificationInfo[] notifications = new ModelMBeanNotificationInfo[0];
		ModelMBeanOperationInfo[] operations = assembleOperations(definition);
		
		return new ModelMBeanInfoSupport(className, null /* description */, attributes, constructors, operations, notifications);
	}
	
	/**
	 * Reflectively assemble and return an array of ModelMBeanOperationInfo instances 
	 * corresponding to the supplied definition class.
	 * 
	 * @param definition the definition class.
	 * @return an array of ModelMBeanOperationInfo
	 */
	private ModelMBeanOperationInfo[] assembleOperations(Class<?> definition) {
		List<ModelMBeanOperationInfo> methodInfos = new ArrayList<ModelMBeanOperationInfo>();	 
		// getMethods returns public methods only, inherited ones included; for a class this brings
		// in Object's methods too.
		Method[] methods = definition.getMethods();
	
		for (Method method : methods) {
			Class<?> returnType = method.getReturnType();
			// void.class counts as primitive, so void methods are kept. Any other reference return
			// type, String included, is dropped: of Object's methods, hashCode and equals stay
			// while toString and getClass go.
			if ((returnType == null) || (returnType.isPrimitive()) || (isOpenType(returnType)))  {
				// Every operation gets the same description, "method".
				methodInfos.add(new ModelMBeanOperationInfo("method", method));
			}
		}
		
		return methodInfos.toArray(new ModelMBeanOperationInfo[0]);
	}
	
	/**
	 * Calculate and return a boolean value indicating whether or not the supplied class
	 * is a CompositeData or TabularData subtype.
	 * 
	 * @param returnType the return type to test
	 * @return boolean indicating whether or not supplied class type is open type
	 */
	private boolean isOpenType(Class<?> returnType) {
		// isAssignableFrom also admits implementations and subinterfaces of either type.
		return CompositeData.class.isAssignableFrom(returnType) || TabularData.class.isAssignableFrom(returnType);
	}
}
