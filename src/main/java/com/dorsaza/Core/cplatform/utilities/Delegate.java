package com.dorsaza.core.cplatform.utilities;

import java.util.HashMap;
import java.util.Iterator;

public class Delegate {
    private HashMap<String, Runnable> funcs=new HashMap();


    public void add(String tag,Runnable func)
    {
        funcs.put(tag,func);
    }


    public void del(String tag)
    {
        funcs.remove(tag);
    }


    public void invoke()
    {
        Iterator<String> ite = funcs.keySet().iterator();
        //遍历集合
        while(ite.hasNext()) {
            funcs.get(ite.next()).run();
        }
    }
}
