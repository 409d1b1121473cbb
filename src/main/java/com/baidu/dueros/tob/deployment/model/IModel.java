/*
 * Lets a caller cancel a model's pending network requests.
 */
package com.baidu.dueros.tob.deployment.model;

public interface IModel {
    void removeAllTasks();
}
