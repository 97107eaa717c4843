/*
 * Declares two no-argument void methods, b and f, that each implementer must supply.
 */
package com;

public interface Callback
{
    void b();
    
    void f();
}
