/*
 * Finds where a customer sits in an in-memory list and, in addCustomer, also writes it to the
 * local database on a background coroutine before handing the customer and that position back on
 * the main thread. Both methods look the customer up by _id first and by id second, and pass -1
 * when neither matches. addCustomer changes the Customer it is given: _id and id may be
 * overwritten with the stored row's keys and the insert result.
 */
package com.garrotra.epos_2021.utils

import com.garrotra.epos_2021.daos.AppDatabase
import com.garrotra.epos_2021.models.Customer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class  AddCustomerUtils {

    /**
     * The scope uses a plain Job, so an exception thrown in one launched block cancels the scope,
     * and later launches on it do not run.
     */
    private val scope = CoroutineScope(Dispatchers.IO + Job())

    fun addCustomer(
        customerTemp: Customer,
        customerList: MutableList<Customer>,
        appDatabase: AppDatabase,
        onCustomerAdded: (Customer, Int) -> Unit
    ) {
        scope.launch {

            //filter
            var filterIndex = customerList.indexOfFirst { it._id == customerTemp._id  }
            // Match on _id first and fall back to id (when the customer has one) only when no entry
            // shares the _id; -1 reaches the callback when neither matches.
            if (filterIndex == -1 && customerTemp.id != null) {
                filterIndex = customerList.indexOfFirst { it.id == customerTemp.id  }
            }

            val customerDao = appDatabase.customerDao()
            //insert into local db
            var alreadyExistsCustomer = customerDao.view(customerTemp._id)
            if (alreadyExistsCustomer == null) {
                alreadyExistsCustomer = customerDao.view(customerTemp.id)
            }
            if (alreadyExistsCustomer != null) {
                customerTemp._id = alreadyExistsCustomer._id
                customerTemp.id = alreadyExistsCustomer.id
            }
            // The value returned by the DAO's insert is narrowed to Int and becomes the customer's
            // _id.
            customerTemp._id = customerDao.insert(customerTemp).toInt()

            // The callback runs on the main thread, after the database write has finished.
            withContext(Dispatchers.Main) {
                onCustomerAdded(customerTemp, filterIndex)
            }
        }
    }

    /**
     * Does the same list lookup as addCustomer, but synchronously on the caller's thread and
     * without touching the database.
     */
    fun checkExistingCustomer(customerTemp: Customer,customerList: ArrayList<Customer>, onCustomerAdded: (Customer,Int)->Unit){
        //filter
        var filterIndex = customerList.indexOfFirst { it._id == customerTemp._id  }
        if (filterIndex == -1 && customerTemp.id != null) {
            filterIndex = customerList.indexOfFirst { it.id == customerTemp.id  }
        }

        onCustomerAdded(customerTemp,filterIndex)
    }
}
