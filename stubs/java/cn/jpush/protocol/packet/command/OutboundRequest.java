// Stand-in for the push protocol's outbound request (alias, tags or acknowledgements), handed to the worker thread.
package cn.jpush.protocol.packet.command;

public class OutboundRequest {
}
