package jp.selvedex.mbg.appradio.AAM2Service.event;

/**
 * The service creates one of these (ExtBaseService.s_btDataReceiver) and never reads it: on this link every
 * head-unit message arrives through AOAPFDataReceiver, so it has no work of its own.
 */
public class Server_Data_Receiver {
}
