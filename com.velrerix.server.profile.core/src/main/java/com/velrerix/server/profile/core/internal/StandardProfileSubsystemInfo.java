/*
 * Pairs a subsystem with the name of the profile that installed it and exposes both as
 * ProfileSubsystemInfo. The subsystem name and state are read from the subsystem on each call
 * rather than stored.
 */
package com.velrerix.server.profile.core.internal;

import com.velrerix.server.kernel.core.Subsystem;
import com.velrerix.server.management.proxy.profile.ProfileSubsystemInfo;

public class StandardProfileSubsystemInfo implements ProfileSubsystemInfo {
    
    private String profileName;
    private Subsystem subsystem;
    
    public StandardProfileSubsystemInfo(Subsystem subsystem, String profileName) {
        this.profileName = profileName;
        this.subsystem = subsystem;
    }

    public String getProfileName() {
        return profileName;
    }

    public String getSubsystemName() {
        return subsystem.getName();
    }

    /**
     * Requires getState to return non-null; the reported state is its toString form.
     */
    public String getSubsystemState() {
        return subsystem.getState().toString();
    }

    public Class<ProfileSubsystemInfo> getInfoType() {
        return ProfileSubsystemInfo.class;
    }
    
}
