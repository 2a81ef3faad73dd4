/*
 * Stand-in for libkerberosapp.so, loaded by SMBHelper's static initializer. No Java class
 * declares a native method from it, so the library is empty.
 */
