package com.velrerix.server.management.proxy.profile;

/**
 * The management view of a subsystem that a profile installed: published as a service for each of them.
 */
public interface ProfileSubsystemInfo {

    String getProfileName();

    String getSubsystemName();

    String getSubsystemState();

    /**
     * The type parameter allows only ProfileSubsystemInfo.class, or null, as the result.
     */
    Class<ProfileSubsystemInfo> getInfoType();
}
