// Stand-in for the workbench UI (no display here): only the members the plugins call.
package org.eclipse.jface.resource;

public abstract class ImageDescriptor {
}
