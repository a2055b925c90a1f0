package com.exploringxml.xml;

/**
 * Stand-in for the XML parser's node type: views receive it as their configuration, App passes
 * null, and no member of it is called.
 */
public class Node {
}
