// Stand-in for the card reader's SDK: what every module of a reader is.
package com.newland.mtype;

public interface Module {
}
