/*
 * Parses dotted version strings into major, minor and patch numbers, then compares and prints
 * them.
 */
package com.lorvitix.craigslist.utils;

public final class Version
{
	int major, minor, patch;
	
	private Version(int major, int minor, int patch)
	{
		this.major = major;
		this.minor = minor;
		this.patch = patch;
	}
	
	public static Version parse(String version)
	{		
		Version result = null;
		
		if (version == null)
		{
			result = new Version(0, 0, 0);
		}
		else
		{
			// At most three parts are read; null gives 0.0.0, and a part that is not an integer
			// stops parsing, leaving it and later parts 0, so "2.3b.1" becomes 2.0.0.
			String[] parts = version.split("\\.");
			int[] ints = new int[]{0, 0, 0};
			
			try
			{
				for (int i = 0; (i < parts.length) && (i < 3); i++)
				{
					if (parts[i] == null)
					{
						ints[i] = 0;
					}
					else
					{
						ints[i] = Integer.parseInt(parts[i]);
					}
				}				
			}
			catch (Exception ex) {}
			
			result = new Version(ints[0], ints[1], ints[2]);
		}
		
		return result;
	}
	
	public final boolean isNewerThan(Version other)
	{
		// Compares major, then minor, then patch; equal versions are not newer.
		if (this.major != other.major)
		{
			return this.major > other.major;
		}
		if (this.minor != other.minor)
		{
			return this.minor > other.minor;
		}
		return this.patch > other.patch;
	}
	
	@Override
	public final String toString()
	{		
		// A zero patch is left out, so 1.4.0 prints as "1.4".
		return (patch > 0) ? (major + "." + minor + "." +patch) : (major + "." + minor);
	}
}
