/*
 * Checks that a descriptor whose second bundle has a whitespace-only symbolic name fails with
 * SubsystemDescriptorParseException, even though the first bundle entry is valid.
 */
package com.velrerix.server.kernel.core.internal.install;

import org.junit.Test;
import org.springframework.core.io.ByteArrayResource;

public class XmlSubsystemDescriptorParserTests {

    @Test(expected = SubsystemDescriptorParseException.class)
    public void blankSymbolicNameIsFatal() throws Exception {
        String xml = "<subsystem name='s'><bundle symbolic-name='a.b'/><bundle symbolic-name='  ' version='[1.0.0,2.0.0)'/></subsystem>";
        new XmlSubsystemDescriptorParser().parse(new ByteArrayResource(xml.getBytes("UTF-8")));
    }
}
