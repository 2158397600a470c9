package com.melbenix.sheikhayyubquran;

import android.os.Binder;

/**
 * Hands the bound service itself to a component in the same process.
 */
public class ServiceBinder<T> extends Binder
   {
   private final T service;

   public ServiceBinder(T service)
      {
      this.service = service;
      }

   /**
    * Only a caller in the same process gets the object this way.
    */
   public final T getService()
      {
      return service;
      }
   }
