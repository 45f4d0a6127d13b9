package com.simsilica.net;

/**
 * Stand-in for the maker's chat listener interface.
 */
public interface ChatSessionListener {

    public void playerJoined( int clientId, String playerName );

    public void newMessage( int clientId, String playerName, String message );

    public void playerLeft( int clientId, String playerName );
}
