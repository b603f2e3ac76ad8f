/*
 * Base Guice module that carries descriptive metadata, with Lombok @Data generating its accessors,
 * equals and hashCode. Guice calls configure, which delegates to the registerBuilder hook that
 * subclasses override to add bindings. initialize is a separate no-op hook that receives an
 * AppModuleContext.
 */
package com.dorsaza.core.cplatform.module;

import com.google.inject.AbstractModule;
import lombok.Data;

import java.io.UnsupportedEncodingException;
import java.util.UUID;

/**
 * 部件橱窗。
 * 存放各个模块信息的小窗口。
 */
@Data
public abstract class AbstractPartModule extends AbstractModule {

    /**
     * 模块主键。
     */
    public UUID Identifier;

    /**
     * 模块名称。
     */
    public String ModuleName;

    /**
     * 模块分类名称。
     */
    public String TypeName;

    /**
     * 模块标题。
     */
    public String Title;

    /**
     * 是否启用。
     */
    public Boolean Enable = true;

    /**
     * 描述。
     */
    public String Description;


    /**
     * 默认构造函数。
     */
    public AbstractPartModule() {
        ModuleName = this.getClass().getSimpleName();
        // For SystemModule this gives ModuleName "SystemModule" and TypeName "AbstractPartModule",
        // because getClass returns the concrete subclass.
        TypeName = this.getClass().getSuperclass().getSimpleName();
    }


    /**
     * 初始化。
     *
     * @param context 模块上下文。
     */
    protected void initialize(AppModuleContext context) {
    }

    protected void registerBuilder() throws UnsupportedEncodingException {
        /* Nothing */
    }


    /**
     * 回调服务注册过程。
     */
    @Override
    protected void configure() {
        try {
            registerBuilder();
        } catch (UnsupportedEncodingException e) {
            // The exception is only printed, so configure returns normally and any bindings
            // registerBuilder had not yet made are simply absent.
            e.printStackTrace();
        }
    }
}
