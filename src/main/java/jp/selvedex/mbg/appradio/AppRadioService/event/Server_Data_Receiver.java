package jp.selvedex.mbg.appradio.AppRadioService.event;

/**
 * Created once by the service (ExtBaseService.s_btDataReceiver) and never used further: all
 * head-unit data goes through BtPFDataReceiver.
 */
public class Server_Data_Receiver {
}
