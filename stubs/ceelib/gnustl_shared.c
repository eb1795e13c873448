/* Stand-in for libgnustl_shared.so, the C++ runtime that the native rule engine was linked against: an empty library, loaded before libceelib.so. */
