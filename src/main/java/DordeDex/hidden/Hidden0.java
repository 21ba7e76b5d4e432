/*
 * Declares one native static method that takes a Class argument and has no Java body.
 */
package DordeDex.hidden;

import java.lang.invoke.LambdaForm$Hidden;

import jdk.internal.vm.annotation.Hidden;

public class Hidden0{

    @LambdaForm$Hidden
    @Hidden
    public native static void special_clinit_0_630(Class<?> that);
}
