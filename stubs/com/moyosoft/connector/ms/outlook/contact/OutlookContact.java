package com.moyosoft.connector.ms.outlook.contact;

import com.moyosoft.connector.ms.outlook.item.ItemType;
import com.moyosoft.connector.ms.outlook.item.OutlookItem;

import java.io.File;
import java.util.Properties;

/**
 * Stand-in for the Outlook bridge's (com.moyosoft.connector) OutlookContact: a contact of the
 * store, read from its properties file (keys as the getters without "get", e.g. FirstName=Anne,
 * BusinessAddressCity=Leeds; a missing key gives null).
 */
public class OutlookContact extends OutlookItem
{
  public OutlookContact(File file, Properties properties)
  {
    super(ItemType.CONTACT, file, properties);
  }

  public String getCompanyName()
  {
    return get("CompanyName");
  }

  public String getDepartment()
  {
    return get("Department");
  }

  public String getJobTitle()
  {
    return get("JobTitle");
  }

  public String getTitle()
  {
    return get("Title");
  }

  public String getFirstName()
  {
    return get("FirstName");
  }

  public String getLastName()
  {
    return get("LastName");
  }

  public String getBusinessAddressStreet()
  {
    return get("BusinessAddressStreet");
  }

  public String getBusinessAddressCity()
  {
    return get("BusinessAddressCity");
  }

  public String getBusinessAddressState()
  {
    return get("BusinessAddressState");
  }

  public String getBusinessAddressPostalCode()
  {
    return get("BusinessAddressPostalCode");
  }

  public String getBusinessAddressCountry()
  {
    return get("BusinessAddressCountry");
  }

  public String getHomeAddressStreet()
  {
    return get("HomeAddressStreet");
  }

  public String getHomeAddressCity()
  {
    return get("HomeAddressCity");
  }

  public String getHomeAddressState()
  {
    return get("HomeAddressState");
  }

  public String getHomeAddressPostalCode()
  {
    return get("HomeAddressPostalCode");
  }

  public String getHomeAddressCountry()
  {
    return get("HomeAddressCountry");
  }

  public String getBusinessTelephoneNumber()
  {
    return get("BusinessTelephoneNumber");
  }

  public String getBusiness2TelephoneNumber()
  {
    return get("Business2TelephoneNumber");
  }

  public String getBusinessFaxNumber()
  {
    return get("BusinessFaxNumber");
  }

  public String getHomeTelephoneNumber()
  {
    return get("HomeTelephoneNumber");
  }

  public String getMobileTelephoneNumber()
  {
    return get("MobileTelephoneNumber");
  }

  public String getEmail1Address()
  {
    return get("Email1Address");
  }

  public String getEmail2Address()
  {
    return get("Email2Address");
  }

  public String getEmail3Address()
  {
    return get("Email3Address");
  }

  public String getWebPage()
  {
    return get("WebPage");
  }

  public String getBody()
  {
    return get("Body");
  }
}
