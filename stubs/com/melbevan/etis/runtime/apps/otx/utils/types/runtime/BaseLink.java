// Stand-in for the OTX runtime's link: a target that a screen text item can point to.
package com.melbevan.etis.runtime.apps.otx.utils.types.runtime;

public class BaseLink {
}
