/*
 * Empty class declaring no fields or methods.
 */
package com.alvitra.greenDao.repository;

public class IRepository {
}
