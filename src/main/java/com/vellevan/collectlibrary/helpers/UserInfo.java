/*
 * Plain holder for a user's name, password, service address and data source.
 */
package com.vellevan.collectlibrary.helpers;

public class UserInfo 
{
	public String username;

	public String password;

	public String serviceadd;

	public String datasource;
}
