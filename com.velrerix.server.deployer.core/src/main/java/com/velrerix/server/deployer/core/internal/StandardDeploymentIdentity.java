/*
 * Holds a symbolic name and a version, and gives the pair value semantics: equality, hashing and
 * printing all use both fields, and either field may be null. Every public method runs its body
 * inside the same wrapper. The wrapper calls the tracing aspect's before advice, reports any
 * RuntimeException from the body to FFDCCoordinator, then calls afterReturning on success or
 * afterThrowing on any failure. The static initializer must finish before any of this works,
 * because it builds the join point descriptions and the aspect instance that the wrapper passes to
 * the advice.
 */
package com.velrerix.server.deployer.core.internal;

import com.velrerix.server.deployer.core.DeploymentIdentity;
import com.velrerix.server.serviceability.ffdc.aspects.FFDCCoordinator;
import com.velrerix.server.serviceability.tracing.aspects.EntryExitTraceAspect;

/**
 * The standard deployment identity containing a symbolic name and a version
 */
public final class StandardDeploymentIdentity implements DeploymentIdentity {

	private static final long serialVersionUID = 67849234293492373L;

	/**
	 * Assigned only in the constructor and may be null; equals, hashCode and toString all handle a
	 * null value.
	 */
	private String symbolicName;

	private String version;

	/**
	 * Construct
	 * 
	 * @param symbolicName symbolicName of the deployment identity
	 * @param version version of the deployment identity
	 */
	public StandardDeploymentIdentity(String symbolicName, String version) {
		// No checks are made, so null or empty values are stored as given, and they later match
		// only the same values in equals.
		this.symbolicName = symbolicName;
		this.version = version;
	}

	public String getSymbolicName() {
        try {
            // Advice is skipped whenever the aspect's control-flow counter is valid, that is,
            // while execution is already inside the control flow that counter tracks. The same
            // test guards every advice call in this class.
            if (!EntryExitTraceAspect.ajc$cflowCounter$0.isValid()) {
                // ajc$tjp_0 identifies this method to the advice; each method passes its own
                // static part.
                ajc$com_velrerix_server_serviceability_tracing_aspects_EntryExitTraceAspect$localAspectOf().ajc$before$com_velrerix_server_serviceability_tracing_aspects_EntryExitTraceAspect$1$696bc823(ajc$tjp_0);
            }
            String string;
            // The inner try covers only the body. A failure there is reported to FFDCCoordinator
            // first, then rethrown, so it also reaches the outer catch and the tracing
            // afterThrowing advice.
            try {
                string = this.symbolicName;
            } catch (RuntimeException re) {
                if (!FFDCCoordinator.ajc$cflowCounter$0.isValid()) {
                    FFDCCoordinator.aspectOf().ajc$afterThrowing$com_velrerix_server_serviceability_ffdc_aspects_FFDCCoordinator$1$c3839312(re);
                }
                throw re;
            }
            // afterReturning sits outside the inner try, so an exception from this advice is
            // traced by the outer catch but is not sent to FFDC.
            if (!EntryExitTraceAspect.ajc$cflowCounter$0.isValid()) {
                ajc$com_velrerix_server_serviceability_tracing_aspects_EntryExitTraceAspect$localAspectOf().ajc$afterReturning$com_velrerix_server_serviceability_tracing_aspects_EntryExitTraceAspect$2$696bc823(ajc$tjp_0);
            }
            return string;
        } catch(Throwable e) {
            if (!EntryExitTraceAspect.ajc$cflowCounter$0.isValid()) {
                ajc$com_velrerix_server_serviceability_tracing_aspects_EntryExitTraceAspect$localAspectOf().ajc$afterThrowing$com_velrerix_server_serviceability_tracing_aspects_EntryExitTraceAspect$3$696bc823(e, ajc$tjp_0);
            }
           throw e;
        }
    }



	public String getVersion() {
        try {
            // Same wrapper as getSymbolicName, with ajc$tjp_1 identifying this method.
            if (!EntryExitTraceAspect.ajc$cflowCounter$0.isValid()) {
                ajc$com_velrerix_server_serviceability_tracing_aspects_EntryExitTraceAspect$localAspectOf().ajc$before$com_velrerix_server_serviceability_tracing_aspects_EntryExitTraceAspect$1$696bc823(ajc$tjp_1);
            }
            String string;
            try {
                string = this.version;
            } catch (RuntimeException re) {
                if (!FFDCCoordinator.ajc$cflowCounter$0.isValid()) {
                    FFDCCoordinator.aspectOf().ajc$afterThrowing$com_velrerix_server_serviceability_ffdc_aspects_FFDCCoordinator$1$c3839312(re);
                }
                throw re;
            }
            if (!EntryExitTraceAspect.ajc$cflowCounter$0.isValid()) {
                ajc$com_velrerix_server_serviceability_tracing_aspects_EntryExitTraceAspect$localAspectOf().ajc$afterReturning$com_velrerix_server_serviceability_tracing_aspects_EntryExitTraceAspect$2$696bc823(ajc$tjp_1);
            }
            return string;
        } catch(Throwable e) {
            if (!EntryExitTraceAspect.ajc$cflowCounter$0.isValid()) {
                ajc$com_velrerix_server_serviceability_tracing_aspects_EntryExitTraceAspect$localAspectOf().ajc$afterThrowing$com_velrerix_server_serviceability_tracing_aspects_EntryExitTraceAspect$3$696bc823(e, ajc$tjp_1);
            }
           throw e;
        }
    }



	@Override
	public int hashCode() {
        try {
            if (!EntryExitTraceAspect.ajc$cflowCounter$0.isValid()) {
                ajc$com_velrerix_server_serviceability_tracing_aspects_EntryExitTraceAspect$localAspectOf().ajc$before$com_velrerix_server_serviceability_tracing_aspects_EntryExitTraceAspect$1$696bc823(ajc$tjp_2);
            }
            int returnValue;
            try {
            final int prime = 31;
			int result = 1;
			// Combines the two field hashes with prime 31 and uses 0 for a null field, so the
			// result agrees with the null-aware equals. Example: name "a" (hash 97) with a null
			// version gives 31*1+97 = 128, then 31*128+0 = 3968; two null fields give 961.
			result = prime * result + ((symbolicName == null) ? 0 : symbolicName.hashCode());
			result = prime * result + ((version == null) ? 0 : version.hashCode());
			
            returnValue = result;
            } catch (RuntimeException re) {
                if (!FFDCCoordinator.ajc$cflowCounter$0.isValid()) {
                    FFDCCoordinator.aspectOf().ajc$afterThrowing$com_velrerix_server_serviceability_ffdc_aspects_FFDCCoordinator$1$c3839312(re);
                }
                throw re;
            }
            if (!EntryExitTraceAspect.ajc$cflowCounter$0.isValid()) {
                ajc$com_velrerix_server_serviceability_tracing_aspects_EntryExitTraceAspect$localAspectOf().ajc$afterReturning$com_velrerix_server_serviceability_tracing_aspects_EntryExitTraceAspect$2$696bc823(ajc$tjp_2);
            }
            return returnValue;
        } catch(Throwable e) {
            if (!EntryExitTraceAspect.ajc$cflowCounter$0.isValid()) {
                ajc$com_velrerix_server_serviceability_tracing_aspects_EntryExitTraceAspect$localAspectOf().ajc$afterThrowing$com_velrerix_server_serviceability_tracing_aspects_EntryExitTraceAspect$3$696bc823(e, ajc$tjp_2);
            }
           throw e;
        }
    }

	@Override
	public boolean equals(Object obj) {
        try {
            if (!EntryExitTraceAspect.ajc$cflowCounter$0.isValid()) {
                ajc$com_velrerix_server_serviceability_tracing_aspects_EntryExitTraceAspect$localAspectOf().ajc$before$com_velrerix_server_serviceability_tracing_aspects_EntryExitTraceAspect$1$696bc823(ajc$tjp_3);
            }
            boolean returnValue;
            try {
            // The identity short-cut comes first, then null and foreign types are unequal. The
            // class is final, so instanceof admits no subclass and equality stays symmetric.
            if (this == obj) {
               returnValue = true;
			} else if (obj == null) {
			   returnValue = false;
			} else if (!(obj instanceof StandardDeploymentIdentity)) {
			   returnValue = false;
			} else {
				StandardDeploymentIdentity other = (StandardDeploymentIdentity) obj;
				// Two null names match, while a null and a non-null name do not; the versions are
				// compared only when the names match.
				if (symbolicName == null ? other.symbolicName != null : !symbolicName.equals(other.symbolicName)) {
					returnValue = false;
				} else if (version == null ? other.version != null : !version.equals(other.version)) {
					returnValue = false;
				} else {
					returnValue = true;
				}
			}
            } catch (RuntimeException re) {
                if (!FFDCCoordinator.ajc$cflowCounter$0.isValid()) {
                    FFDCCoordinator.aspectOf().ajc$afterThrowing$com_velrerix_server_serviceability_ffdc_aspects_FFDCCoordinator$1$c3839312(re);
                }
                throw re;
            }
            if (!EntryExitTraceAspect.ajc$cflowCounter$0.isValid()) {
                ajc$com_velrerix_server_serviceability_tracing_aspects_EntryExitTraceAspect$localAspectOf().ajc$afterReturning$com_velrerix_server_serviceability_tracing_aspects_EntryExitTraceAspect$2$696bc823(ajc$tjp_3);
            }
            return returnValue;
        } catch(Throwable e) {
            if (!EntryExitTraceAspect.ajc$cflowCounter$0.isValid()) {
                ajc$com_velrerix_server_serviceability_tracing_aspects_EntryExitTraceAspect$localAspectOf().ajc$afterThrowing$com_velrerix_server_serviceability_tracing_aspects_EntryExitTraceAspect$3$696bc823(e, ajc$tjp_3);
            }
           throw e;
        }
    }

	@Override
	public String toString() {
        try {
            if (!EntryExitTraceAspect.ajc$cflowCounter$0.isValid()) {
                ajc$com_velrerix_server_serviceability_tracing_aspects_EntryExitTraceAspect$localAspectOf().ajc$before$com_velrerix_server_serviceability_tracing_aspects_EntryExitTraceAspect$1$696bc823(ajc$tjp_4);
            }
            String returnValue;
            try {
            // String concatenation prints a null field as "null", giving for example
            // DeploymentIdentity(app, null).
            returnValue = "DeploymentIdentity(" + symbolicName + ", " + version + ")";
            } catch (RuntimeException re) {
                if (!FFDCCoordinator.ajc$cflowCounter$0.isValid()) {
                    FFDCCoordinator.aspectOf().ajc$afterThrowing$com_velrerix_server_serviceability_ffdc_aspects_FFDCCoordinator$1$c3839312(re);
                }
                throw re;
            }
            if (!EntryExitTraceAspect.ajc$cflowCounter$0.isValid()) {
                ajc$com_velrerix_server_serviceability_tracing_aspects_EntryExitTraceAspect$localAspectOf().ajc$afterReturning$com_velrerix_server_serviceability_tracing_aspects_EntryExitTraceAspect$2$696bc823(ajc$tjp_4);
            }
            return returnValue;
        } catch(Throwable e) {
            if (!EntryExitTraceAspect.ajc$cflowCounter$0.isValid()) {
                ajc$com_velrerix_server_serviceability_tracing_aspects_EntryExitTraceAspect$localAspectOf().ajc$afterThrowing$com_velrerix_server_serviceability_tracing_aspects_EntryExitTraceAspect$3$696bc823(e, ajc$tjp_4);
            }
           throw e;
        }
    }

	/**
	 * Returns the per-type tracing aspect instance of this class.
	 */
	public static com.velrerix.server.serviceability.tracing.aspects.EntryExitTraceAspect ajc$com_velrerix_server_serviceability_tracing_aspects_EntryExitTraceAspect$localAspectOf() {
		// Every advice call in this class obtains its aspect here, so the result is usable only
		// once the static initializer has assigned the field.
		return ajc$com_velrerix_server_serviceability_tracing_aspects_EntryExitTraceAspect$ptwAspectInstance;
	}
	/**
	 * Set once by the static initializer and shared by all instances.
	 */
	private static transient com.velrerix.server.serviceability.tracing.aspects.EntryExitTraceAspect ajc$com_velrerix_server_serviceability_tracing_aspects_EntryExitTraceAspect$ptwAspectInstance;
	/**
	 * One static part for each wrapped method: tjp_0 to tjp_4 in the order getSymbolicName,
	 * getVersion, hashCode, equals, toString. Each is passed to every advice call of its method.
	 */
	private static final org.aspectj.lang.JoinPoint.StaticPart ajc$tjp_0;
	private static final org.aspectj.lang.JoinPoint.StaticPart ajc$tjp_1;
	private static final org.aspectj.lang.JoinPoint.StaticPart ajc$tjp_2;
	private static final org.aspectj.lang.JoinPoint.StaticPart ajc$tjp_3;
	private static final org.aspectj.lang.JoinPoint.StaticPart ajc$tjp_4;
	static {
		try {
		// Class.forName can throw the checked ClassNotFoundException, hence the catch. The factory
		// describes each method by name, declaring type, parameter types and names, and return
		// type.
		org.aspectj.runtime.reflect.Factory factory = new org.aspectj.runtime.reflect.Factory("StandardDeploymentIdentity.java", Class.forName("com.velrerix.server.deployer.core.internal.StandardDeploymentIdentity"));
		ajc$tjp_0 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getSymbolicName", "com.velrerix.server.deployer.core.internal.StandardDeploymentIdentity", "", "", "", "java.lang.String"), 59);
		ajc$tjp_1 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getVersion", "com.velrerix.server.deployer.core.internal.StandardDeploymentIdentity", "", "", "", "java.lang.String"), 66);
		ajc$tjp_2 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "hashCode", "com.velrerix.server.deployer.core.internal.StandardDeploymentIdentity", "", "", "", "int"), 74);
		ajc$tjp_3 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "equals", "com.velrerix.server.deployer.core.internal.StandardDeploymentIdentity", "java.lang.Object:", "obj:", "", "boolean"), 84);
		ajc$tjp_4 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "toString", "com.velrerix.server.deployer.core.internal.StandardDeploymentIdentity", "", "", "", "java.lang.String"), 108);
		// Created from this class's name after the static parts are built; this is the instance
		// that localAspectOf returns.
		ajc$com_velrerix_server_serviceability_tracing_aspects_EntryExitTraceAspect$ptwAspectInstance = EntryExitTraceAspect.ajc$createAspectInstance("com.velrerix.server.deployer.core.internal.StandardDeploymentIdentity");
		} catch (Throwable t) {
			// Any failure ends class initialization, and the JVM wraps a throwable that is not an
			// Error in ExceptionInInitializerError. The throw keyword tells the compiler this path
			// ends, so the final static parts need not be assigned on it.
			throw sneakyThrow(t);
		}
	}

	// Rethrows any throwable unchanged without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// T is inferred as an unchecked type at the call site and the cast is erased, so the
		// original throwable, checked or not, is thrown without wrapping; the method never returns
		// normally.
		throw (T) thrown;
	}
}
