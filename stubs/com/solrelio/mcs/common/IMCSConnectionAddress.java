package com.solrelio.mcs.common;

/**
 * Stand-in for the com.solrelio.mcs library (no registry serves it): an address in the MTP address space.
 */
public interface IMCSConnectionAddress {
}
