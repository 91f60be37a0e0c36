package com.velrerix.server.control.core.internal;

import javax.management.modelmbean.ModelMBeanInfo;

/**
 * {@link ModelMBeanInfoAssembler} defines the responsibility that all implementations must
 * perform in order to assemble an appropriate {@link ModelMBeanInfo} instance.
 */
public interface ModelMBeanInfoAssembler {
	
	/**
	 * Assemble and return an instance of ModelMBeanInfo corresponding to the
	 * supplied definition class and name.
	 * 
	 * @param definition the definition class
	 * @param className the className
	 * @return an instance of ModelMbeanInfo
	 */
	ModelMBeanInfo assembleModelMBeanInfo(Class<?> definition, String className);
}
