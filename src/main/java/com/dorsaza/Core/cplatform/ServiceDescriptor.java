/*
 * Holds a service entry's id, token, route path and a string-keyed metadata map, which the
 * descriptor extension helpers read and write. Equality and hashing use only the id and the
 * metadata.
 */
package com.dorsaza.core.cplatform;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/*
   服务条目描述符
 */
public class ServiceDescriptor
{
    public String Id;
    public String Token;
    public String RoutePath;
    public HashMap<String, Object> Metadatas = new HashMap<String, Object>();

    /**
     * Returns def only when the key is absent. A key present with a null value yields null, and
     * the unchecked cast fails at the caller if the stored type is not T.
     */
    public <T> T getMetadata(String name, T def) {
        if(!this.Metadatas.containsKey(name)){
            return def;
        }
        return (T) this.Metadatas.get(name);
    }

    public boolean equals(Object obj){
        if (obj != null && obj.getClass() != this.getClass())
            return false;
        ServiceDescriptor model = (ServiceDescriptor) obj;
        if (model == null)
            return false;
        /* 类型不同 */
        if (obj.getClass() != this.getClass())
            return false;
        if(!Objects.equals(model.Id, this.Id))
            return false;
        boolean result =true;
        for (Map.Entry<String, Object> entry : model.Metadatas.entrySet()) {
            Object value = this.Metadatas.get(entry.getKey());
            if(entry.getValue()==null||value==null)
            {
                result = false;
                break;
            }
            if(!entry.getValue().equals(value)){
                result= false;
                break;
            }
        }
        // The size check plus the per-entry comparison requires matching map contents. A null
        // value on either side counts as unequal, and Token and RoutePath are not compared.
        return model.Metadatas.size() == this.Metadatas.size()&&result;
    }

    public int hashCode(){
        return Objects.hash(Id, Metadatas);
    }
}
