package emds.epi.impl.adapter.tcpserver;

/**
 * Plain package-private counters with no synchronization. They start at zero and null.
 */
public class StateInfoRecord
{
   // request counters and the last error message
   int stateRequests;
   int stateSucess; 
   int stateErrors;
   String stateLastError;
}
