package com.garderen.shared.security.notary;

/**
 * Simple implementation used when the username is known.
 *
 */
public class SimpleUsernameLookup implements UsernameLookup {

	private String username;

	public SimpleUsernameLookup(String username) {
		super();
		// The username is stored as given, without a null check.
		this.username = username;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.garderen.shared.security.notary.UsernameLookup#getUsername()
	 */
	public String getUsername() {
		return username;
	}

}
